/*
 * Recognizer is run against DraftScreen's synthetic frame, loaded with the bundled art for every
 * key in the emoji folder. The first test checks the key found in each box and a score of 0 for
 * the empty ones. The second test blends two crops into one row to show a case with no winner.
 * That is a top score that reaches ROW_MIN but leads the runner-up by less than ROW_MARGIN.
 */
package app.melderix.dellian.draft

import java.awt.AlphaComposite
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RecognizerTest {
    private val rec = DraftScreen.recognizer()

    @Test
    fun boxesAreMatchedOrReportedEmpty() {
        val img = DraftScreen.img(DraftScreen.image("Marlowe"))
        // Only ban slots 0 and 3 are drawn, each with its red mark.
        assertEquals(listOf("shelly", null, null, "colt", null, null), rec.bans(img).map { it.key })
        assertEquals(0f, rec.bans(img)[1].score)           // no red mark: empty slot
        val rows = rec.rows(img)
        assertEquals(listOf("bull", "brock", null), rows.map { it.key })
        assertEquals(0f, rows[2].score)                      // blue box: empty
        val foes = rec.enemies(img)
        assertEquals(listOf("jessie", "nita", null), foes.map { it.key })
        assertEquals(0f, foes[2].score)                      // red box: empty
    }

    @Test
    fun aCloseSecondIsRejected() {
        // Row 1 holds brock and bull blended half and half: both score alike, so no key wins.
        val img = DraftScreen.img(DraftScreen.image("Marlowe") { f, b ->
            DraftScreen.wide(f, b, "brock")
            val (x0, y0, x1, y1) = b.toList()
            // Drawing bull at half alpha over brock leaves the two crops evenly mixed.
            f.createGraphics().apply { composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f) }
                .drawImage(DraftScreen.art("wide", "bull"), x0, y0, x1, y1, 45, 2, 155, 97, null)
        })
        val hit = rec.rows(img)[1]
        assertNull(hit.key)
        // The top score clears the minimum, so the key is refused only because of the close
        // runner-up.
        assertTrue(hit.score >= Recognizer.ROW_MIN && hit.score - hit.second < Recognizer.ROW_MARGIN)
    }
}
