/*
 * Lets script in a WebView fetch a small allowed set of remote addresses and get the text back
 * later. request is the entry point for script: it checks the id and address, then hands the
 * download to a single background thread. That thread reads the body under a size cap, unzips the
 * feed form and condenses it through summarizePro, then posts the outcome to the main thread as a
 * call to window.dellianRefreshResponse. The closed flag and activeConnection are shared by the
 * script thread, the worker and the main thread, so both are volatile.
 */
package app.melderix.dellian.draft

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.GZIPInputStream
import org.json.JSONArray
import org.json.JSONObject

class DataRefreshBridge(private val web: WebView) {

    /**
     * One worker thread runs downloads one at a time in arrival order, so activeConnection refers
     * only to the current download.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    @Volatile
    private var activeConnection: HttpURLConnection? = null
    @Volatile
    private var closed = false
    /**
     * Regex.matches must fit the whole address, so any extra path, query or fragment text is
     * refused.
     */
    private val page = Regex("https://draftmeta\\.com/games/brawl-stars/(brawlers|maps)/[a-z0-9-]+")
    private val feed = Regex("https://ddtnhnwdszeddegctlag\\.supabase\\.co/storage/v1/object/public/pro-public/resp-all-[0-9]{8}\\.json\\.gz")

    @JavascriptInterface
    fun request(id: String, address: String) {
        // An id that is not 1 to 10 digits, or a call after close, is dropped without any response
        // to the page.
        if (closed || !id.matches(Regex("[0-9]{1,10}"))) return
        // A shut-down executor rejects new tasks with an exception, and that exception is
        // swallowed here.
        runCatching {
        executor.execute {
            val result = runCatching {
                if (!address.matches(page) && !address.matches(feed) &&
                    address != "https://www.slesdrafts.com/engine") {
                    throw IllegalArgumentException("Unsupported data source")
                }
                val connection = URL(address).openConnection() as HttpURLConnection
                activeConnection = connection
                try {
                    if (closed) throw IllegalStateException("Overlay stopped")
                    // With redirects off, a 3xx response fails the status check below instead of
                    // leading to an address outside the allowed set.
                    connection.instanceFollowRedirects = false
                    connection.connectTimeout = 20_000
                    connection.readTimeout = 20_000
                    connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Dellian Draft)")
                    if (connection.responseCode != 200) {
                        throw IllegalArgumentException("Data source returned HTTP ${connection.responseCode}")
                    }
                    // The cap counts bytes after unzipping. For example, with 1,995,000 bytes
                    // held, one more 8,192-byte read passes 2,000,000 and aborts.
                    val limit = if (address.matches(feed)) 12_000_000 else 2_000_000
                    val body = (if (address.matches(feed)) GZIPInputStream(connection.inputStream)
                                else connection.inputStream).use { input ->
                        ByteArrayOutputStream().also { output ->
                            val buffer = ByteArray(8192)
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                if (output.size() + read > limit) {
                                    throw IllegalArgumentException("Data response too large")
                                }
                                output.write(buffer, 0, read)
                            }
                        }.toByteArray()
                    }.toString(Charsets.UTF_8)
                    if (address.matches(feed)) summarizePro(body) else body
                } finally {
                    connection.disconnect()
                    activeConnection = null
                }
            }
            // On success this still holds the fallback text, so script must use a non-null text to
            // tell success apart.
            val error = result.exceptionOrNull()?.message ?: "Unable to refresh"
            val text = result.getOrNull()
            main.post {
                if (!closed) {
                    // JSONObject.quote turns each value into a JavaScript string literal, and a
                    // failure passes null as the text.
                    web.evaluateJavascript("window.dellianRefreshResponse(${JSONObject.quote(id)}," +
                        "${text?.let(JSONObject::quote) ?: "null"},${JSONObject.quote(error)})", null)
                }
            }
        }
        }
    }

    /**
     * Groups matches by mode and map. n counts the matches, and b maps each name to p, its
     * appearances, and w, its appearances on a team whose result is Win. For example, a name on
     * the winning side in one match and the losing side in another gives p 2, w 1. Matches with a
     * blank mode or map are skipped. A truncated or empty feed throws, and its message reaches the
     * page as the error.
     */
    private fun summarizePro(raw: String): String {
        val feed = JSONObject(raw)
        if (feed.optBoolean("truncated", false)) {
            throw IllegalArgumentException("Pro feed is incomplete")
        }
        val matches = feed.getJSONArray("matches")
        if (matches.length() <= 0) throw IllegalArgumentException("Pro feed is empty")
        val maps = JSONObject()
        for (i in 0 until matches.length()) {
            val match = matches.getJSONObject(i)
            val mode = match.optString("mode")
            val map = match.optString("map")
            if (mode.isBlank() || map.isBlank()) continue
            val key = "$mode|$map"
            val screen = maps.optJSONObject(key) ?: JSONObject().put("n", 0).put("b", JSONObject())
                .also { maps.put(key, it) }
            screen.put("n", screen.getInt("n") + 1)
            val brawlers = screen.getJSONObject("b")
            for (team in 1..2) {
                val names = match.optJSONArray("team${team}Brawlers") ?: continue
                val won = match.optString("team${team}Result") == "Win"
                for (j in 0 until names.length()) {
                    val name = names.optString(j)
                    if (name.isBlank()) continue
                    val stats = brawlers.optJSONObject(name)
                        ?: JSONObject().put("p", 0).put("w", 0).also { brawlers.put(name, it) }
                    stats.put("p", stats.getInt("p") + 1)
                    if (won) stats.put("w", stats.getInt("w") + 1)
                }
            }
        }
        return JSONObject().put("lastUpdate", feed.getString("lastUpdate")).put("maps", maps).toString()
    }

    /**
     * Queued responses are dropped because they check closed again on the main thread.
     * Disconnecting makes a blocked read fail, and shutdownNow interrupts the worker.
     */
    fun close() {
        closed = true
        activeConnection?.disconnect()
        executor.shutdownNow()
    }
}
