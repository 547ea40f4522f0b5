/*
 * DraftState runs with an injected clock, which the tests move by assigning clock. The tests pin
 * three rules. A key appears only after two reads in a row agree on it. A new map clears
 * everything that was confirmed. The draft stays active until 20 seconds after the last draft
 * read. The player's own row, selfRow 0 here, is left out of the ally list.
 */
package app.melderix.dellian.draft

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DraftStateTest {
    private var clock = 0L
    private val state = DraftState { clock }
    private val gemGrab = ScreenText("Pick", "Gem Grab", "Hard Rock Mine", 0)
    /**
     * A hit with a key and a score; the third value is the runner-up score.
     */
    private fun hit(key: String?, score: Float = 0.9f) = Recognizer.Hit(key, score, 0f)
    private val empty = hit(null, 0f)

    @Test
    fun twoReadsConfirmAPick() {
        val rows = listOf(hit("bull"), hit("brock"), empty)
        state.update(gemGrab, listOf(hit("shelly")), rows, listOf(hit("nita"), hit(null), empty))
        // After one read nothing is confirmed. Unknown ally 1 is brock. Unknown enemy 2 is nita
        // plus the keyless hit that still has a score, while the zero-score slots count as empty.
        assertEquals("""{"draft":true,"phase":"Pick","modeText":"Gem Grab","mapText":"Hard Rock Mine","bans":[],""" +
            """"ally":[],"enemy":[],"unknown":{"ally":1,"enemy":2}}""", state.json(true))
        state.update(gemGrab, listOf(hit("shelly")), rows, listOf(hit("nita"), hit(null), empty))
        // After the second read the keys are confirmed and bull, the player's own row, is absent;
        // only the keyless scored enemy stays unknown.
        assertEquals("""{"draft":true,"phase":"Pick","modeText":"Gem Grab","mapText":"Hard Rock Mine","bans":["shelly"],""" +
            """"ally":["brock"],"enemy":["nita"],"unknown":{"ally":0,"enemy":1}}""", state.json(true))
    }

    @Test
    fun aNewMapClearsEverything() {
        repeat(2) { state.update(gemGrab, listOf(hit("shelly")), listOf(empty, hit("brock"), empty)) }
        // Only the map text changes, yet the confirmed ban and pick are gone.
        state.update(gemGrab.copy(mapText = "Crystal Arcade"), null, null)
        assertTrue(state.json(true).contains(""""bans":[],"ally":[],"enemy":[]"""))
    }

    @Test
    fun theDraftStaysActiveForTwentySecondsAfterTheLastDraftRead() {
        val lobby = ScreenText("", "", "", null)
        assertFalse(state.update(lobby, null, null))
        assertTrue(state.update(gemGrab, null, null))
        // 19,999 ms after the last draft read the state is still active, and at 20,000 it is not.
        clock = 19_999
        assertTrue(state.update(lobby, null, null))
        clock = 20_000
        assertFalse(state.update(lobby, null, null))
        assertEquals("{\"draft\":false}", state.json(false))
    }
}
