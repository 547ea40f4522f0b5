/*
 * Pixel helpers over Img values, which hold packed ARGB ints row by row with width w. A crop is
 * cut from a frame, then resized or fitted into a square, turned into float RGB triples by rgb,
 * and scored against a reference with ncc or nccWeighted. frac measures how much of an image
 * matches a colour test.
 */
package app.melderix.dellian.draft

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

object Vision {

    fun crop(src: Img, x0: Int, y0: Int, x1: Int, y1: Int): Img {
        // The start is clamped inside the image and the end to at least one past the start, so the
        // crop is never empty: x0=-5, x1=3 on w=10 gives columns 0 until 3.
        val xa = x0.coerceIn(0, src.w - 1); val ya = y0.coerceIn(0, src.h - 1)
        val xb = x1.coerceIn(xa + 1, src.w); val yb = y1.coerceIn(ya + 1, src.h)
        val w = xb - xa; val h = yb - ya
        val out = IntArray(w * h)
        // Each output row is one contiguous run of w source ints.
        for (y in 0 until h) System.arraycopy(src.px, (ya + y) * src.w + xa, out, y * w, w)
        return Img(w, h, out)
    }

    /**
     * Area-average resample: each destination pixel averages its source block (alpha-weighted)
     * instead of dropping source pixels.
     */
    fun resize(src: Img, w: Int, h: Int): Img {
        val out = IntArray(w * h)
        for (y in 0 until h) {
            // Block bounds use integer division, and the max keeps at least one source row when
            // upscaling: src.h=10, h=4, y=1 gives rows 2 until 5.
            val sy0 = y * src.h / h; val sy1 = max(sy0 + 1, (y + 1) * src.h / h)
            for (x in 0 until w) {
                val sx0 = x * src.w / w; val sx1 = max(sx0 + 1, (x + 1) * src.w / w)
                var n = 0; var sa = 0L; var sr = 0L; var sg = 0L; var sb = 0L
                for (yy in sy0 until sy1) for (xx in sx0 until sx1) {
                    val v = src.px[yy * src.w + xx]; val a = v ushr 24
                    // Colour sums are weighted by alpha, so transparent pixels add no colour to
                    // the average.
                    sa += a; sr += a * (v shr 16 and 255); sg += a * (v shr 8 and 255); sb += a * (v and 255); n++
                }
                val oa = (sa / n).toInt()
                // A fully transparent block yields 0. Otherwise alpha is the plain mean and each
                // channel is its alpha-weighted mean.
                out[y * w + x] = if (sa == 0L) 0
                else (oa shl 24) or ((sr / sa).toInt() shl 16) or ((sg / sa).toInt() shl 8) or (sb / sa).toInt()
            }
        }
        return Img(w, h, out)
    }

    fun rgb(img: Img): FloatArray {
        val px = img.px; val out = FloatArray(img.w * img.h * 3)
        // The layout is three floats per pixel in R, G, B order, and alpha is dropped.
        for (i in 0 until img.w * img.h) { val v = px[i]; out[i*3] = (v shr 16 and 255).toFloat(); out[i*3+1] = (v shr 8 and 255).toFloat(); out[i*3+2] = (v and 255).toFloat() }
        return out
    }

    /**
     * Normalized cross-correlation of two equal-size crops. `mask` (per pixel, row-major)
     * restricts the correlation sums to active pixels; the means use all values.
     */
    fun ncc(a: FloatArray, b: FloatArray, mask: BooleanArray? = null): Float {
        var sa = 0.0; var sb = 0.0
        for (i in a.indices) { sa += a[i]; sb += b[i] }
        val ma = sa / a.size; val mb = sb / b.size
        var num = 0.0; var va = 0.0; var vb = 0.0
        for (i in a.indices) {
            // The mask has one entry per pixel, so i / 3 maps a channel index to its pixel.
            if (mask != null && !mask[i / 3]) continue
            val da = a[i] - ma; val db = b[i] - mb
            num += da * db; va += da * da; vb += db * db
        }
        // A flat input has zero variance and scores 0 instead of dividing by zero.
        if (va == 0.0 || vb == 0.0) return 0f
        return (num / sqrt(va * vb)).toFloat()
    }

    /** Masked NCC: means and sums use only the pixels set in `w`. */
    fun nccWeighted(a: FloatArray, b: FloatArray, w: BooleanArray): Float {
        var n = 0; var sa = 0.0; var sb = 0.0
        for (i in a.indices) if (w[i / 3]) { sa += a[i]; sb += b[i]; n++ }
        // An empty mask scores 0.
        if (n == 0) return 0f
        val ma = sa / n; val mb = sb / n
        var num = 0.0; var va = 0.0; var vb = 0.0
        for (i in a.indices) if (w[i / 3]) {
            val da = a[i] - ma; val db = b[i] - mb; num += da * db; va += da * da; vb += db * db
        }
        if (va == 0.0 || vb == 0.0) return 0f
        return (num / sqrt(va * vb)).toFloat()
    }

    /** Fraction of pixels matched by `pred`. */
    fun frac(img: Img, pred: (Int, Int, Int) -> Boolean): Float {
        var n = 0
        for (v in img.px) if (pred(v shr 16 and 255, v shr 8 and 255, v and 255)) n++
        return n.toFloat() / img.px.size
    }

    /** Scale a crop to fit inside S×S keeping its aspect. Returns (scaled image, [offsetX, offsetY]) for centring. */
    fun fit(src: Img, s: Int): Pair<Img, IntArray> {
        // Example: a 200×100 crop with s=64 gives sc=0.32, a 64×32 scaled image, and offsets (0,
        // 16).
        val sc = min(s.toFloat() / src.w, s.toFloat() / src.h)
        val rw = max(1, (src.w * sc).roundToInt()); val rh = max(1, (src.h * sc).roundToInt())
        val scaled = resize(src, rw, rh)
        val ox = (s - rw) / 2; val oy = (s - rh) / 2
        return scaled to intArrayOf(ox, oy)
    }
}
