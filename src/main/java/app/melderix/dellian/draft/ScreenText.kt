/*
 * Holds a screen's phase, mode and map text, and an optional self row.
 */
package app.melderix.dellian.draft

data class ScreenText(val phase: String, val modeText: String,
                      val mapText: String, val selfRow: Int?)
