/*
 * Nothing is read until onStartCommand has a capture grant; it sets up the capture pipeline, the
 * panel and then the schedule, in that order. Each scheduled tick pulls the newest mirrored frame
 * and converts it once to an Img. Tesseract turns the Img into text lines and TextParser turns
 * those into header text. On draft screens Recognizer matches the ban, row and enemy boxes against
 * bundled art. DraftState merges each read into one state whose JSON is posted to the WebView on
 * the main thread. onDestroy undoes all of this and ends Tesseract on the reading thread.
 */
package app.melderix.dellian.draft

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.bytedeco.tesseract.TessBaseAPI
import org.bytedeco.tesseract.global.tesseract.PSM_SPARSE_TEXT
import org.bytedeco.tesseract.global.tesseract.RIL_TEXTLINE

/**
 * Runs in the foreground while the overlay is on: mirrors the screen into frames, reads the draft
 * about once a second and shows the floating panel whose page lists the best picks.
 */
class OverlayService : Service() {

    /**
     * Used for the projection callback and for posting scripts to the WebView, which must be
     * called on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Lives across frames and is only changed from read, so confirmations and the active window
     * build up from one read to the next.
     */
    private val state = DraftState()
    /**
     * Passed to TextParser so it can find the player's own row; it stays empty when no name was
     * saved.
     */
    private var player = ""
    /**
     * Non-null once a capture is running, which onStartCommand uses to ignore repeated starts.
     */
    private var projection: MediaProjection? = null
    private var display: VirtualDisplay? = null
    private var reader: ImageReader? = null
    /**
     * One thread, so frames are read one at a time and both lazies are built and used on that
     * thread only.
     */
    private var reading: ScheduledExecutorService? = null
    private var bridge: DataRefreshBridge? = null
    private var panel: View? = null
    /**
     * Internal so tests can read the last script; it is nulled on destroy so scripts posted by a
     * late read find no page.
     */
    internal var web: WebView? = null

    // Both are built on first use, on the reading thread.
    private val tess = lazy {
        // Tesseract reads a path, so the English data is copied out of the assets once.
        val data = File(filesDir, "tessdata/eng.traineddata")
        // The copy is made only when the file is missing from filesDir.
        if (!data.exists()) {
            data.parentFile?.mkdirs()
            assets.open("tessdata/eng.traineddata").use { input -> data.outputStream().use(input::copyTo) }
        }
        TessBaseAPI().apply {
            // Init returns 0 on success, so any other value throws. The throw lands in the
            // runCatching of the scheduled read, and the lazy tries again on the next access.
            if (Init(data.parent, "eng") != 0) throw IllegalStateException("Tesseract could not start")
            // Sparse mode looks for scattered text with no page layout, which suits separate
            // header words and names.
            SetPageSegMode(PSM_SPARSE_TEXT)
        }
    }
    /**
     * Built only when the first draft screen is seen; each folder maps a key to its image.
     */
    private val recognizer = lazy { Recognizer(art("emoji"), art("portraits"), art("wide")) }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A second start while capturing keeps the running capture and adds nothing.
        if (projection != null) return START_NOT_STICKY
        val nm = getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists changes nothing, so doing this on every start is
        // harmless.
        nm.createNotificationChannel(NotificationChannel("overlay", "Draft overlay", NotificationManager.IMPORTANCE_LOW))
        val note = Notification.Builder(this, "overlay")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Dellian Draft")
            .setContentText("Reading the draft screen.")
            .build()
        // The foreground type must be in place before the projection is taken.
        if (Build.VERSION.SDK_INT >= 29) {
            // From API 29 the media projection type is given here, before getMediaProjection is
            // called below.
            startForeground(1, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            startForeground(1, note)
        }
        // The name saved under "player" in the "dellian" preferences; a missing value becomes "".
        player = getSharedPreferences("dellian", MODE_PRIVATE).getString("player", "") ?: ""
        @Suppress("DEPRECATION")
        val data = intent?.getParcelableExtra<Intent>("data")
        // "code" is the result code and "data" the consent intent from the capture request; either
        // one being absent leaves mp null.
        val mp = data?.let { getSystemService(MediaProjectionManager::class.java).getMediaProjection(intent.getIntExtra("code", 0), it) }
        if (mp == null) {
            // Without a projection there is nothing to read, so the service ends at once.
            stopSelf()
            return START_NOT_STICKY
        }
        projection = mp
        // Android wants a callback before createVirtualDisplay; the system ending the capture ends the overlay.
        mp.registerCallback(object : MediaProjection.Callback() {
            // stopSelf leads to onDestroy, which releases everything.
            override fun onStop() = stopSelf()
        }, main)
        // Real metrics include the system bars, so each frame covers the whole screen.
        val m = DisplayMetrics()
        @Suppress("DEPRECATION")
        getSystemService(WindowManager::class.java).defaultDisplay.getRealMetrics(m)
        // Two buffers let acquireLatestImage drop an older frame while a newer one waits.
        val r = ImageReader.newInstance(m.widthPixels, m.heightPixels, PixelFormat.RGBA_8888, 2)
        reader = r
        // The virtual display mirrors the screen into the reader's surface at full size and
        // density.
        display = mp.createVirtualDisplay("dellian", m.widthPixels, m.heightPixels, m.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, r.surface, null, null)
        // The panel comes first, so web is set before the first read posts to it.
        showPanel()
        // With a fixed delay the next read starts one second after the last one ends, so slow OCR
        // never piles up reads.
        reading = Executors.newSingleThreadScheduledExecutor().apply {
            // A failed read must not end the schedule, so each one is caught.
            scheduleWithFixedDelay({ runCatching { capture() } }, 1, 1, TimeUnit.SECONDS)
        }
        // The system will not restart a killed service; a new start with a fresh grant is needed.
        return START_NOT_STICKY
    }

    /** The latest mirrored image, as a Bitmap, goes to [read]. */
    private fun capture() {
        // Null when no new frame has arrived since the last tick, and then nothing is read.
        val image = reader?.acquireLatestImage() ?: return
        // use closes the Image, freeing its buffer. Without that, acquireLatestImage fails once
        // both buffers are held.
        val frame = image.use {
            val plane = it.planes[0]
            // Rows may carry padding, so the buffer is copied at the row stride and cut to size.
            val full = Bitmap.createBitmap(plane.rowStride / plane.pixelStride, it.height, Bitmap.Config.ARGB_8888)
            full.copyPixelsFromBuffer(plane.buffer)
            Bitmap.createBitmap(full, 0, 0, it.width, it.height)
        }
        read(frame)
    }

    /** Reads one frame and hands the draft state to the panel's page. */
    fun read(frame: Bitmap) {
        // One Img serves both OCR and the box matching.
        val img = img(frame)
        // The frame size lets the parser scale its regions, and the player's name is used to find
        // selfRow.
        val text = TextParser.parse(ocr(img), img.w, img.h, player)
        // Box matching runs only on draft screens. Otherwise DraftState gets nulls and decides for
        // itself whether the draft is still active.
        val active = if (TextParser.isDraft(text)) {
            val rec = recognizer.value
            state.update(text, rec.bans(img), rec.rows(img), rec.enemies(img))
        } else {
            state.update(text, null, null)
        }
        val json = state.json(active)
        // The JSON is placed in the script as an object literal; web is checked when the post
        // runs, not when it is queued.
        main.post { web?.evaluateJavascript("window.dellianDraft($json)", null) }
    }

    private fun ocr(img: Img): List<TextLine> {
        // Weighted luma per pixel, alpha ignored. Example: (200,200,196) gives
        // (59800+117400+22344)/1000 = 199. Values above 127 wrap to negative Bytes but keep their
        // 8-bit pattern.
        val gray = ByteArray(img.w * img.h) {
            val v = img.px[it]
            (((v shr 16 and 255) * 299 + (v shr 8 and 255) * 587 + (v and 255) * 114) / 1000).toByte()
        }
        val api = tess.value
        // One byte per pixel, with rows exactly w bytes long.
        api.SetImage(gray, img.w, img.h, 1, img.w)
        // A non-zero result means recognition failed, which counts as a frame with no text.
        if (api.Recognize(null) != 0) return emptyList()
        val lines = ArrayList<TextLine>()
        val it = api.GetIterator() ?: return lines
        // Single-element arrays act as out-parameters for BoundingBox.
        val l = IntArray(1); val t = IntArray(1); val r = IntArray(1); val b = IntArray(1)
        try {
            do {
                // In a do-while, continue jumps to the Next check, so a line with no text is
                // skipped rather than ending the loop.
                val p = it.GetUTF8Text(RIL_TEXTLINE) ?: continue
                val s = p.string.trim()
                // The native string is freed right after it is copied into a Kotlin String.
                p.deallocate()
                // Only non-blank lines that have a box are kept, as left, top, right and bottom in
                // frame pixels.
                if (s.isNotEmpty() && it.BoundingBox(RIL_TEXTLINE, l, t, r, b)) lines += TextLine(s, l[0], t[0], r[0], b[0])
            } while (it.Next(RIL_TEXTLINE))
        } finally {
            // The native iterator is freed even if reading a line throws.
            it.deallocate()
        }
        return lines
    }

    /** One image per PNG in an assets folder, keyed by its file name. */
    private fun art(folder: String): Map<String, Img> =
        assets.list(folder).orEmpty().filter { it.endsWith(".png") }.associate { name ->
            name.removeSuffix(".png") to img(assets.open("$folder/$name").use(BitmapFactory::decodeStream))
        }

    /**
     * Pixels are row-major ARGB ints with a stride equal to the width.
     */
    private fun img(b: Bitmap): Img =
        Img(b.width, b.height, IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) })

    @SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
    private fun showPanel() {
        val wm = getSystemService(WindowManager::class.java)
        // Sizes are in dp and scaled by density. Example: at 2.75 the compact panel is 715×550 px.
        val d = resources.displayMetrics.density
        val compactW = (260 * d).toInt(); val compactH = (200 * d).toInt()
        val fullW = (380 * d).toInt(); val fullH = (560 * d).toInt()
        // The overlay type needs draw-over-apps permission. Not-focusable keeps keyboard focus
        // with the app underneath, and touches outside the panel pass through.
        val params = WindowManager.LayoutParams(compactW, compactH,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT).apply {
            // Top-start gravity makes x and y offsets from the top-left corner, which the drag
            // arithmetic assumes.
            gravity = Gravity.TOP or Gravity.START
            x = (16 * d).toInt(); y = (16 * d).toInt()
        }
        val page = WebView(this).apply {
            settings.javaScriptEnabled = true
            // The page reaches the bridge as dellianRefresh; onDestroy closes the bridge before
            // the page is destroyed.
            bridge = DataRefreshBridge(this).also { addJavascriptInterface(it, "dellianRefresh") }
            loadUrl("file:///android_asset/panel.html")
        }
        web = page
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val bar = LinearLayout(this).apply { setBackgroundColor(0xFF1E2A38.toInt()) }
        TextView(this).apply {
            text = "Dellian Draft"
            setTextColor(Color.WHITE)
            setPadding((8 * d).toInt(), 0, 0, 0)
        }.also { bar.addView(it, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)) }
        // Shared by the minimise and resize closures, so minimising remembers which size to
        // restore.
        var full = false
        fun button(label: String, onClick: () -> Unit) = bar.addView(TextView(this).apply {
            text = label
            textSize = 18f
            setTextColor(Color.WHITE)
            setPadding((10 * d).toInt(), (4 * d).toInt(), (10 * d).toInt(), (4 * d).toInt())
            setOnClickListener { onClick() }
        })
        button("\u2013") {
            // Shrinks to the bar alone, or brings the page back at its size.
            page.visibility = if (page.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            // Example: compact and visible, one press hides the page and wraps the window to the
            // bar. A second press shows it at compactH, or at fullH if it was expanded.
            params.height = if (page.visibility == View.GONE) WindowManager.LayoutParams.WRAP_CONTENT
                            else if (full) fullH else compactH
            wm.updateViewLayout(root, params)
        }
        button("\u2922") {
            full = !full
            // Resizing also brings back a minimised page, so the new height is never just the bar.
            page.visibility = View.VISIBLE
            params.width = if (full) fullW else compactW
            params.height = if (full) fullH else compactH
            wm.updateViewLayout(root, params)
        }
        // stopSelf runs onDestroy, which removes this window.
        button("\u2715") { stopSelf() }
        // Dragging the bar moves the window.
        var dx = 0f; var dy = 0f
        bar.setOnTouchListener { _, e ->
            when (e.actionMasked) {
                // The offset from the finger to the window origin is kept. Example: x 44 with rawX
                // 100 gives dx -56, so moving to rawX 160 puts x at 104.
                MotionEvent.ACTION_DOWN -> { dx = params.x - e.rawX; dy = params.y - e.rawY }
                MotionEvent.ACTION_MOVE -> {
                    params.x = (e.rawX + dx).toInt(); params.y = (e.rawY + dy).toInt()
                    wm.updateViewLayout(root, params)
                }
            }
            // Returning true keeps the MOVE events coming after DOWN. The clickable buttons take
            // their own touches, so drags start on the title or the empty bar.
            true
        }
        root.addView(bar)
        // Height 0 with weight 1 gives the page whatever height the bar leaves.
        root.addView(page, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        wm.addView(root, params)
        panel = root
    }

    override fun onDestroy() {
        // Closed first, so the page gets no more answers from it.
        bridge?.close()
        // Tesseract is ended on the reading thread, after any read under way.
        reading?.run {
            // Queued behind any read in progress on the single thread; End runs only if Tesseract
            // was ever built.
            execute { if (tess.isInitialized()) tess.value.End() }
            // shutdown cancels later ticks but still runs the End task queued above.
            shutdown()
        }
        // Releasing the display first stops frames going into the reader's surface before it
        // closes.
        display?.release()
        reader?.close()
        projection?.stop()
        panel?.let { getSystemService(WindowManager::class.java).removeView(it) }
        web?.destroy()
        // Scripts posted by a last read then find no page.
        web = null
        super.onDestroy()
    }
}
