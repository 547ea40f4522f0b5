package app.melderix.dellian.draft

/**
 * One word / line: its string + screen-space bbox (full-frame pixels).
 */
data class TextLine(val text: String, val left: Int, val top: Int, val right: Int, val bottom: Int)
