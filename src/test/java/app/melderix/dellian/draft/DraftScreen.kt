package app.melderix.dellian.draft

import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/**
 * A synthetic 1600×738 draft screen: the header text, the player's name beside row 0, and the
 * placeholder art in the ban, row and enemy boxes. Shelly and colt are banned, bull (the player) and
 * brock are picked, row 2 is still empty (blue); jessie and nita are the enemies, enemy 2 is empty (red).
 */
object DraftScreen {
    fun art(folder: String, key: String): BufferedImage = ImageIO.read(File("src/main/assets/$folder/$key.png"))

    fun image(player: String, row1: (BufferedImage, IntArray) -> Unit = { f, b -> wide(f, b, "brock") }): BufferedImage {
        val f = BufferedImage(1600, 738, BufferedImage.TYPE_INT_ARGB)
        val g = f.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.color = Color(200, 200, 196); g.fillRect(0, 0, 1600, 738)
        g.color = Color.BLACK
        g.font = Font("DejaVu Sans", Font.BOLD, 26)
        g.drawString("BAN PHASE", 40, 55)
        g.drawString("GEM GRAB", 660, 36)
        g.drawString("HARD ROCK MINE", 660, 78)
        g.drawString(player, 250, 165)
        listOf(0 to "shelly", 3 to "colt").forEach { (slot, key) ->
            val (x0, y0, x1, y1) = Recognizer.BAN_BOXES[slot].toList()
            g.color = Color(60, 70, 90); g.fillRect(x0, y0, x1 - x0, y1 - y0)
            g.drawImage(art("emoji", key), x0, y0, x1 - x0, y1 - y0, null)
            // the red cross mark of a banned slot, in the lower-right corner
            g.color = Color(230, 30, 40); g.fillRect(x0 + (x1 - x0) * 6 / 10, y0 + (y1 - y0) * 6 / 10, (x1 - x0) * 4 / 10, (y1 - y0) * 4 / 10)
        }
        wide(f, Recognizer.ROW_BOXES[0], "bull")
        row1(f, Recognizer.ROW_BOXES[1])
        g.color = Color(40, 90, 220); Recognizer.ROW_BOXES[2].let { (x0, y0, x1, y1) -> g.fillRect(x0, y0, x1 - x0, y1 - y0) }
        portrait(f, Recognizer.ENEMY_BOXES[0], "jessie")
        portrait(f, Recognizer.ENEMY_BOXES[1], "nita")
        g.color = Color(150, 20, 25); Recognizer.ENEMY_BOXES[2].let { (x0, y0, x1, y1) -> g.fillRect(x0, y0, x1 - x0, y1 - y0) }
        g.dispose()
        return f
    }

    /** The centre of a wide crop, at the aspect of the row box. */
    fun wide(f: BufferedImage, b: IntArray, key: String) {
        val (x0, y0, x1, y1) = b.toList()
        f.createGraphics().drawImage(art("wide", key), x0, y0, x1, y1, 45, 2, 155, 97, null)
    }

    /** A face-zoom of a portrait, at the aspect of the enemy box. */
    fun portrait(f: BufferedImage, b: IntArray, key: String) {
        val (x0, y0, x1, y1) = b.toList()
        f.createGraphics().drawImage(art("portraits", key), x0, y0, x1, y1, 15, 15, 95, 75, null)
    }

    fun img(f: BufferedImage) = Img(f.width, f.height, f.getRGB(0, 0, f.width, f.height, null, 0, f.width))

    fun recognizer(): Recognizer {
        val keys = File("src/main/assets/emoji").list()!!.map { it.removeSuffix(".png") }
        fun load(folder: String) = keys.associateWith { key -> img(art(folder, key)) }
        return Recognizer(load("emoji"), load("portraits"), load("wide"))
    }
}
