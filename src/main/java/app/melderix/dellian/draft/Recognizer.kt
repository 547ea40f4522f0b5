/*
 * Identifies what fills fixed regions of a frame: six ban slots scored against emoji templates,
 * and two rows of three boxes scored against portrait crops. The constructor builds all templates
 * once. Each public call scales reference boxes to the frame through box, reports a box empty when
 * a colour test says so, and otherwise takes the highest NCC score. It returns one Hit per box, in
 * box order.
 */
package app.melderix.dellian.draft

/**
 * Recognizes ban-slot emoji and portrait rows in a frame.
 *
 * Ban slots are matched against emoji templates; portrait rows pick the best
 * NCC over wide-crop and face-zoom variants of each portrait.
 */
class Recognizer(
    emoji: Map<String, Img>,
    portraits: Map<String, Img>,
    wide: Map<String, Img> = emptyMap(),
) {
    /**
     * key is null for an empty or rejected slot; second is the runner-up's score, or 0f when there
     * is none.
     */
    data class Hit(val key: String?, val score: Float, val second: Float)

    /**
     * rgb holds three channel values from 0 to 255 per pixel, a holds alpha from 0 to 1, and solid
     * marks opaque pixels inside mask.
     */
    private class Emoji(val rgb: FloatArray, val a: FloatArray, val solid: BooleanArray)

    /**
     * False only where both x and y are at least 26, which leaves a 22×22 lower-right block out of
     * emoji scoring.
     */
    private val mask = BooleanArray(S * S) { val x = it % S; val y = it / S; (x < 26 || y < 26) }
    private val emojiT: List<Pair<String, Emoji>>
    private val rowT: List<Pair<String, List<FloatArray>>>   // per key: all crop variants
    private val enemyT: List<Pair<String, List<FloatArray>>>

    init {
        // Each emoji is fitted into S×S at offset off; pixels it does not cover keep alpha 0 and
        // colour 0.
        emojiT = emoji.map { (key, img) ->
            val (fit, off) = Vision.fit(img, S)
            val rgb = FloatArray(S * S * 3); val a = FloatArray(S * S)
            for (y in 0 until fit.h) for (x in 0 until fit.w) {
                val px = fit.px[y * fit.w + x]
                val i = (y + off[1]) * S + (x + off[0])
                a[i] = ((px ushr 24) and 0xFF) / 255f
                rgb[i * 3] = ((px shr 16) and 0xFF).toFloat()
                rgb[i * 3 + 1] = ((px shr 8) and 0xFF).toFloat()
                rgb[i * 3 + 2] = (px and 0xFF).toFloat()
            }
            key to Emoji(rgb, a, BooleanArray(S * S) { a[it] > 0.5f && mask[it] })
        }
        // Wide-crop templates take precedence over portraits with the same key.
        val wideRows = wideVariants(wide, ROW_BOXES[0])
        // A key in both maps gets only wide variants in rowT, and those are listed first.
        val wideKeys = wideRows.map { it.first }.toSet()
        val restPortraits = portraits.filterKeys { it !in wideKeys }
        rowT = wideRows + portraitVariants(restPortraits, ROW_BOXES[0])
        // Enemy templates combine portrait variants with wide-crop variants at more scales.
        val enemyWideScales = floatArrayOf(0.65f, 0.8f, 0.95f)
        val ew = wideVariants(wide, ENEMY_BOXES[0], enemyWideScales).toMap()
        // Keys come only from portraits, so a key found only in wide is absent here.
        enemyT = portraitVariants(portraits, ENEMY_BOXES[0]).map { (key, vs) ->
            key to (vs + (ew[key] ?: emptyList()))
        }
    }

    private fun wideVariants(portraits: Map<String, Img>, b0: IntArray,
                             scales: FloatArray = floatArrayOf(0.85f, 0.95f)): List<Pair<String, List<FloatArray>>> {
        // For ROW_BOXES[0], 144/124 gives ph = round(36/1.161) = 31; for ENEMY_BOXES[0], 106/80
        // gives 27.
        val ar = (b0[2] - b0[0]).toFloat() / (b0[3] - b0[1])
        val ph = Math.round(PW / ar)
        return portraits.map { (key, img) ->
            val vs = ArrayList<FloatArray>()
            for (scale in scales) {
                val nH = img.h * scale
                val nW = nH * ar
                // Crops wider than the image are skipped, and a key left with no crops is dropped;
                // otherwise each scale yields 15 placements.
                if (nW > img.w) continue
                for (fx in floatArrayOf(0f, 0.25f, 0.5f, 0.75f, 1f)) {
                    val ox = ((img.w - nW) * fx).toInt()
                    for (fy in floatArrayOf(0f, 0.5f, 1f)) {
                        val oy = ((img.h - nH) * fy).toInt()
                        vs += Vision.rgb(Vision.resize(Vision.crop(img, ox, oy, (ox + nW).toInt(), (oy + nH).toInt()), PW, ph))
                    }
                }
            }
            key to vs
        }.filter { it.second.isNotEmpty() }
    }

    /** Face-zoom crops of each portrait at several scales and offsets. */
    private fun portraitVariants(portraits: Map<String, Img>, b0: IntArray): List<Pair<String, List<FloatArray>>> {
        val ar = (b0[2] - b0[0]).toFloat() / (b0[3] - b0[1])
        val ph = Math.round(PW / ar)
        return portraits.map { (key, img) ->
            val vs = ArrayList<FloatArray>()
            for (scale in floatArrayOf(0.75f, 0.8f, 0.85f))
                for (fx in floatArrayOf(0.15f, 0.2f))
                    for (fy in floatArrayOf(0.1f, 0.15f, 0.2f)) {
                        val nW = img.w * scale
                        val nH = nW / ar
                        // Up to 18 crops per key; a crop is skipped if it overruns an edge by more
                        // than one pixel.
                        if (nW + img.w * fx > img.w + 1 || nH + img.h * fy > img.h + 1) continue
                        val ox = (img.w * fx).toInt()
                        val oy = (img.h * fy).toInt()
                        vs += Vision.rgb(Vision.resize(Vision.crop(img, ox, oy, (ox + nW).toInt(), (oy + nH).toInt()), PW, ph))
                    }
            key to vs
        }
    }

    private fun box(img: Img, b: IntArray): Img {
        // On an 800-wide frame sx is 0.5, so x 500..565 becomes 250..282.
        val sx = img.w / BW
        val sy = img.h / BH
        return Vision.crop(img, (b[0] * sx).toInt(), (b[1] * sy).toInt(), (b[2] * sx).toInt(), (b[3] * sy).toInt())
    }

    /** A slot with too little red in its lower-right quarter is reported empty. */
    fun bans(frame: Img): List<Hit> = BAN_BOXES.map { b ->
        val s = box(frame, b)
        // Fewer than 15% strongly red pixels in the lower-right quarter means no ban.
        val corner = Vision.crop(s, s.w / 2, s.h / 2, s.w, s.h)
        val red = Vision.frac(corner) { r, g, bl -> r > 190 && g < 70 && bl < 80 }
        if (red < 0.15f) Hit(null, 0f, 0f) else matchEmoji(s)
    }

    /** Score a ban-slot crop against every emoji (alpha-composite NCC and weighted NCC). */
    fun matchEmoji(crop: Img): Hit {
        val q = Vision.resize(crop, S, S)
        // Pixel (2,2) serves as the background that every template is composited over.
        val bgc = q.px[2 * S + 2]
        val bg = floatArrayOf(
            ((bgc shr 16) and 0xFF).toFloat(),
            ((bgc shr 8) and 0xFF).toFloat(),
            (bgc and 0xFF).toFloat(),
        )
        val qrgb = Vision.rgb(q)
        val comp = FloatArray(S * S * 3)
        val scored = emojiT.map { (key, e) ->
            for (i in comp.indices) {
                val p = i / 3
                comp[i] = e.a[p] * e.rgb[i] + (1 - e.a[p]) * bg[i % 3]
            }
            // Take the better of the alpha-composite match and a weighted match on
            // the glyph's solid pixels (robust to the crop's background blend).
            val score = maxOf(Vision.ncc(qrgb, comp, mask), Vision.nccWeighted(qrgb, e.rgb, e.solid))
            key to score
        }.sortedByDescending { it.second }
        val top = scored[0]
        val second = scored.getOrNull(1)?.second ?: 0f
        // The key is kept only at BAN_MIN or more; the scores are returned either way.
        return Hit(if (top.second >= BAN_MIN) top.first else null, top.second, second)
    }

    /** Match a portrait crop against the pre-computed [t] template set. */
    private fun matchPortrait(crop: Img, t: List<Pair<String, List<FloatArray>>>): Hit {
        // size/3 is the pixel count PW×ph, so 1116/36 = 31 recovers ph; this relies on all
        // variants in t sharing one size.
        val patchH = t[0].second[0].size / 3
        val q = Vision.rgb(Vision.resize(crop, PW, patchH / PW))
        val bestPerKey = t.map { (key, vs) ->
            key to vs.maxOf { Vision.ncc(q, it) }
        }.sortedByDescending { it.second }
        val top = bestPerKey[0]
        val second = bestPerKey.getOrNull(1)?.second ?: 0f
        // A top score of 0.55 against a runner-up of 0.50 fails the 0.08 margin and yields a null
        // key.
        val accept = top.second >= ROW_MIN && top.second - second >= ROW_MARGIN
        // The score is floored at 0.01, which keeps it above the 0f of the empty-box branches
        // below.
        return Hit(if (accept) top.first else null, maxOf(top.second, 0.01f), second)
    }

    /** Match each row box; boxes dominated by blue are reported empty. */
    fun rows(frame: Img): List<Hit> = ROW_BOXES.map { b ->
        val v = box(frame, b)
        // More than 60% clearly blue pixels marks the box empty.
        if (Vision.frac(v) { r, g, bl -> bl > r + 60 && bl > g + 20 } > 0.6f) {
            Hit(null, 0f, 0f)
        } else {
            matchPortrait(v, rowT)
        }
    }

    /** Enemy row: boxes dominated by red are reported empty; others are
     *  matched against enemyT, which also carries extra wide-crop variants. */
    fun enemies(frame: Img): List<Hit> = ENEMY_BOXES.map { b ->
        val v = box(frame, b)
        // More than 60% mid-red pixels with low green and blue marks the box empty.
        if (Vision.frac(v) { r, g, bl -> r in 61..199 && g < 60 && bl < 60 } > 0.6f) {
            Hit(null, 0f, 0f)
        } else {
            matchPortrait(v, enemyT)
        }
    }

    companion object {
        const val S = 48
        const val PW = 36
        const val BW = 1600f
        const val BH = 738f
        const val BAN_MIN = 0.4f
        const val ROW_MIN = 0.4f
        const val ROW_MARGIN = 0.08f

        /**
         * Boxes are left, top, right, bottom in the BW×BH reference frame.
         */
        val BAN_BOXES = arrayOf(
            intArrayOf(500, 105, 565, 170),
            intArrayOf(495, 245, 560, 310),
            intArrayOf(480, 385, 545, 450),
            intArrayOf(145, 650, 212, 718),
            intArrayOf(280, 650, 347, 718),
            intArrayOf(420, 650, 487, 718),
        )
        val ROW_BOXES = arrayOf(
            intArrayOf(78, 92, 222, 216),
            intArrayOf(78, 234, 222, 358),
            intArrayOf(78, 372, 222, 496),
        )
        val ENEMY_BOXES = arrayOf(
            intArrayOf(122, 560, 228, 640),
            intArrayOf(259, 560, 365, 640),
            intArrayOf(397, 560, 503, 640),
        )
        val ROW_SPANS = arrayOf(
            intArrayOf(85, 226),
            intArrayOf(226, 362),
            intArrayOf(362, 505),
        )
    }
}
