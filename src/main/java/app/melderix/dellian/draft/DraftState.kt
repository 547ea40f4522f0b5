package app.melderix.dellian.draft

/**
 * Remembers what was read from the draft screen. A pick or ban is kept once two reads in a
 * row agree on it; a new mode or map clears everything.
 */
class DraftState(private val now: () -> Long = System::currentTimeMillis) {

    private val bans = arrayOfNulls<String>(6)
    private val rows = arrayOfNulls<String>(3) // confident own picks
    private val foes = arrayOfNulls<String>(3) // enemy picks
    private val banPend = arrayOfNulls<String>(6)
    private val rowPend = arrayOfNulls<String>(3)
    private val foePend = arrayOfNulls<String>(3)
    private val rowFilled = BooleanArray(3)  // banner seen in the latest read
    private val foeFilled = BooleanArray(3)
    private var mapKey = ""
    private var lastDraft = 0L
    var screen: ScreenText? = null
        private set

    private fun updateSlots(
        hits: List<Recognizer.Hit>?,
        stable: Array<String?>,
        pend: Array<String?>,
        filled: BooleanArray,
    ) {
        // A null list leaves the group untouched. The slot is the list index, so more than 3 hits
        // overflow the arrays.
        hits ?: return
        hits.forEachIndexed { slot, hit ->
            filled[slot] = hit.score > 0f // banner seen at all
            val key = hit.key
            if (key == null) {
                // No key: an empty banner (score 0) clears the slot, an unreadable one keeps it.
                if (hit.score == 0f) {
                    stable[slot] = null
                    pend[slot] = null
                }
            } else if (pend[slot] == key) {
                stable[slot] = key
            } else {
                pend[slot] = key
            }
        }
    }

    /**
     * Records a screen. Returns true for a draft screen, or while a draft was seen within
     * the last 20 seconds.
     */
    fun update(
        text: ScreenText,
        banHits: List<Recognizer.Hit>?,
        rowHits: List<Recognizer.Hit>?,
        foeHits: List<Recognizer.Hit>? = null,
    ): Boolean {
        if (!TextParser.isDraft(text)) {
            // Non-draft screens still count as draft for 20 seconds after the last draft read,
            // provided a screen was recorded.
            return now() - lastDraft < 20_000 && screen != null
        }
        lastDraft = now()
        val key = TextParser.norm(text.modeText + text.mapText)
        // A changed normalized mode-plus-map text starts a new draft, so every slot is cleared.
        if (key != mapKey) {
            mapKey = key
            bans.fill(null); banPend.fill(null)
            rows.fill(null); rowPend.fill(null)
            foes.fill(null); foePend.fill(null)
            rowFilled.fill(false); foeFilled.fill(false)
        }
        screen = text
        // Unlike the team rows, a ban with no key is never cleared.
        banHits?.forEachIndexed { slot, hit ->
            val k = hit.key ?: return@forEachIndexed
            if (banPend[slot] == k) bans[slot] = k else banPend[slot] = k
        }
        updateSlots(rowHits, rows, rowPend, rowFilled)
        updateSlots(foeHits, foes, foePend, foeFilled)
        return true
    }

    fun json(active: Boolean): String {
        val s = screen
        if (!active || s == null) return "{\"draft\":false}"
        // When the own row is unknown, row 1 is assumed to be the player and is left out of the
        // allies.
        val me = s.selfRow ?: 1
        val allies = (0..2).filter { it != me }.mapNotNull { rows[it] }
        // Counts banners seen in the latest read that have no confirmed pick yet.
        val unknownAllies = (0..2).count { it != me && rowFilled[it] && rows[it] == null }
        val unknownEnemies = (0..2).count { foeFilled[it] && foes[it] == null }
        return buildString {
            append("{\"draft\":true,\"phase\":").append(jsonQ(s.phase))
            append(",\"modeText\":").append(jsonQ(s.modeText))
            append(",\"mapText\":").append(jsonQ(s.mapText))
            append(",\"bans\":[").append(bans.filterNotNull().distinct().joinToString(",") { jsonQ(it) }).append("]")
            append(",\"ally\":[").append(allies.distinct().joinToString(",") { jsonQ(it) }).append("]")
            append(",\"enemy\":[").append(foes.filterNotNull().distinct().joinToString(",") { jsonQ(it) }).append("]")
            append(",\"unknown\":{\"ally\":").append(unknownAllies).append(",\"enemy\":").append(unknownEnemies).append("}")
            append("}")
        }
    }

    /**
     * Backslashes are escaped before quotes so that the added escapes are not doubled.
     */
    private fun jsonQ(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
}
