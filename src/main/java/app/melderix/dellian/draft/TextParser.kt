package app.melderix.dellian.draft

object TextParser {

    private const val SCREEN_W = 1600
    private const val SCREEN_H = 738
    private const val CUE_Y_MAX = 90
    private const val CUE_CENTER_X0 = 595
    private const val CUE_CENTER_X1 = 1000
    private const val LEFT_TAB_X1 = 600

    private val MODES = listOf("gemgrab", "brawlball", "heist", "bounty", "knockout", "hotzone")

    fun norm(s: String) = s.lowercase().filter { it.isLetterOrDigit() }

    /**
     * Build a ScreenText from text line bboxes, using **fixed regions** scaled from a 1600×738 frame:
     *  - mode/map = entries in the centre column (x 595–1000) of the header row (y<90), top-down
     *  - phase = all header words ending left of x 600
     *  - highlight = a line containing the player's name that starts at x≤600; its vertical
     *            centre picks the row from Recognizer.ROW_SPANS
     */
    fun parse(lines: List<TextLine>, frameW: Int, frameH: Int, playerName: String): ScreenText {
        // All fixed regions scale by these factors. At frameW 800 the centre column becomes x
        // 297.5–500.
        val sx = frameW / SCREEN_W.toFloat(); val sy = frameH / SCREEN_H.toFloat()
        val yMax = CUE_Y_MAX * sy   // header row band (y<90)
        val hdr = lines.filter { it.bottom < yMax }            // header row only
        val mid = hdr.filter { it.left >= CUE_CENTER_X0 * sx && it.left < CUE_CENTER_X1 * sx }
            .sortedBy { it.top }
        val leftBand = hdr.filter { it.right < LEFT_TAB_X1 * sx }   // left tab = phase word

        // mode: first centre entry containing a mode word; map: first other entry with a non-digit
        var mode = ""; var map = ""
        for (l in mid) {
            val n = norm(l.text)
            if (mode.isEmpty() && MODES.any { n.contains(it) }) mode = l.text
            else if (map.isEmpty() && n.length >= 3 && n.any { !it.isDigit() }) map = l.text
        }
        // phase: all header words in the left tab band
        val phase = leftBand.joinToString(" ") { it.text }
        // highlighted player: the last line holding the player's name whose centre falls in a row span
        val nm = norm(playerName)
        var selfRow: Int? = null
        // An empty name would be contained in every normalized line, so matching is skipped and selfRow
        // stays null.
        if (nm.isNotEmpty()) {
            for (l in lines) {
                if (l.left > LEFT_TAB_X1 * sx) continue
                if (nm !in norm(l.text)) continue
                // Maps the line's vertical centre back to the 738-high reference frame so it can
                // be compared with ROW_SPANS. With frameH 1476 (sy 2), a line at 400–420 gives
                // 205. A later match overwrites an earlier one, so the last qualifying line wins.
                val yBase = (l.top + l.bottom) / 2f / sy
                Recognizer.ROW_SPANS.forEachIndexed { i, (a, b) -> if (yBase >= a && yBase < b) selfRow = i }
            }
        }
        return ScreenText(phase, mode, map, selfRow)
    }

    /** True on the draft screen: a mode title plus a ban/pick phase or a map title, and no "prepar" phase. */
    fun isDraft(t: ScreenText): Boolean {
        val p = norm(t.phase)
        // A "prepar" phase rules out the draft even when a mode and map are present.
        if (p.contains("prepar")) return false
        return t.modeText.isNotEmpty() && (p.contains("ban") || p.contains("pick") || t.mapText.isNotEmpty())
    }
}
