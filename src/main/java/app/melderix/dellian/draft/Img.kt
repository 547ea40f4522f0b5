package app.melderix.dellian.draft

/** An image of w by h pixels. */
class Img(val w: Int, val h: Int, val px: IntArray)
