package app.melderix.dellian.draft

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TextParserTest {
    @Test
    fun headerRegionsScaleWithTheFrame() {
        // An 800×369 frame halves every region: header y < 45, centre column x 297.5–500, phase words ending left of x 300.
        val t = TextParser.parse(listOf(
            TextLine("PICK", 20, 10, 60, 30),
            TextLine("Hard Rock Mine", 310, 25, 420, 40),
            TextLine("GEM GRAB", 310, 5, 400, 20),
            TextLine("BOUNTY", 510, 5, 560, 20),     // right of the centre column
            TextLine("Snake Prairie", 310, 50, 420, 60), // below the header
        ), 800, 369, "")
        assertEquals(ScreenText("PICK", "GEM GRAB", "Hard Rock Mine", null), t)
    }

    @Test
    fun ownRowComesFromTheLastLineWithThePlayersName() {
        val lines = listOf(
            TextLine("Dell Boy", 100, 400, 200, 420),   // centre 205 at sy 2: row 0
            TextLine("dellboy!", 100, 740, 200, 760),   // centre 375: row 2, and later
            TextLine("DellBoy", 1300, 300, 1400, 320),  // right of the left tab
        )
        assertEquals(2, TextParser.parse(lines, 3200, 1476, "Dell-Boy").selfRow)
        assertEquals(0, TextParser.parse(lines.take(1), 3200, 1476, "dellboy").selfRow)
        assertNull(TextParser.parse(lines, 3200, 1476, " ").selfRow)
    }

    @Test
    fun draftNeedsAModeAndABanPickOrMapButNoPreparation() {
        assertTrue(TextParser.isDraft(ScreenText("Ban phase", "Gem Grab", "", null)))
        assertTrue(TextParser.isDraft(ScreenText("", "Gem Grab", "Hard Rock Mine", null)))
        assertFalse(TextParser.isDraft(ScreenText("Ban", "", "Hard Rock Mine", null)))
        assertFalse(TextParser.isDraft(ScreenText("Preparing", "Gem Grab", "Hard Rock Mine", null)))
    }
}
