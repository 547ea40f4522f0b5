/*
 * DataRefreshBridge is exercised with Robolectric against files written into a temporary folder at
 * host plus path, which DataSources.serve is pointed at. Every test makes one request with an id
 * and an address. It then waits until the recorded page receives a script and parses the
 * window.dellianRefreshResponse arguments as id, text or null, and error. The cases are the
 * gzipped pro feed, a plain page, refused or failing sources, and requests that must get no answer
 * at all.
 */
package app.melderix.dellian.draft

import android.content.Context
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import java.io.File
import java.util.zip.GZIPOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.DataSources

@RunWith(RobolectricTestRunner::class)
class DataRefreshBridgeTest {
    /** Keeps every script the bridge hands the page. */
    class Page(context: Context) : WebView(context) {
        /**
         * Scripts are kept in arrival order, and answer takes the oldest one.
         */
        val calls = ArrayList<String>()
        /**
         * Nothing runs in the WebView; the script is only recorded.
         */
        override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) { calls += script }
    }

    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var page: Page
    private lateinit var bridge: DataRefreshBridge
    private val feedHost = "ddtnhnwdszeddegctlag.supabase.co"
    /**
     * The feed is written gzipped under this host and path, and requested at the same address.
     */
    private val feedPath = "/storage/v1/object/public/pro-public/resp-all-20261215.json.gz"

    @Before
    fun setUp() {
        // Serving starts before the bridge exists, so its first request already finds the files.
        DataSources.serve(folder.root)
        page = Page(RuntimeEnvironment.getApplication())
        bridge = DataRefreshBridge(page)
    }

    @After
    fun tearDown() = bridge.close()

    private fun file(host: String, path: String, bytes: ByteArray) =
        File(folder.root, host + path).apply { parentFile!!.mkdirs(); writeBytes(bytes) }

    private fun feed(json: String) = file(feedHost, feedPath,
        java.io.ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(json.toByteArray()) } }.toByteArray())

    /** The arguments of the next window.dellianRefreshResponse call: id, text or null, error. */
    private fun answer(id: String, address: String): JSONArray {
        bridge.request(id, address)
        // The answer arrives asynchronously, so the loop sleeps and drains the main looper for up
        // to 20 seconds.
        val deadline = System.currentTimeMillis() + 20_000
        while (page.calls.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // If nothing arrived by the deadline, removeAt throws and the test fails.
        val call = page.calls.removeAt(0)
        assertTrue(call.startsWith("window.dellianRefreshResponse("))
        // Wrapping the argument list in brackets makes it one JSON array.
        return JSONArray("[" + call.removePrefix("window.dellianRefreshResponse(").removeSuffix(")") + "]")
    }

    @Test
    fun theProFeedComesBackSummarizedPerModeAndMap() {
        feed("""{"lastUpdate":"2026-12-15T06:00:00Z","matches":[
            {"mode":"gemGrab","map":"Hard Rock Mine","team1Brawlers":["shelly","colt","bull"],"team1Result":"Win",
             "team2Brawlers":["brock","jessie","nita"],"team2Result":"Loss"},
            {"mode":"gemGrab","map":"","team1Brawlers":["shelly"],"team1Result":"Win"}]}""")
        // The second match has an empty map and is dropped, leaving one mode|map key with a count
        // of one. Shelly, on the winning side, gets 1 and 1; nita, on the losing side, gets 1 and
        // 0.
        val a = answer("7", "https://$feedHost$feedPath")
        assertEquals("7", a.getString(0))
        val maps = JSONObject(a.getString(1)).also { assertEquals("2026-12-15T06:00:00Z", it.getString("lastUpdate")) }
            .getJSONObject("maps")
        assertEquals(listOf("gemGrab|Hard Rock Mine"), maps.keys().asSequence().toList())
        val screen = maps.getJSONObject("gemGrab|Hard Rock Mine")
        assertEquals(1, screen.getInt("n"))
        assertEquals("""{"p":1,"w":1}""", screen.getJSONObject("b").getJSONObject("shelly").toString())
        assertEquals("""{"p":1,"w":0}""", screen.getJSONObject("b").getJSONObject("nita").toString())
    }

    @Test
    fun aPageComesBackAsItsText() {
        file("draftmeta.com", "/games/brawl-stars/maps/hard-rock-mine", "<h1>Hard Rock Mine</h1>".toByteArray())
        assertEquals("<h1>Hard Rock Mine</h1>", answer("1", "https://draftmeta.com/games/brawl-stars/maps/hard-rock-mine").getString(1))
    }

    @Test
    fun failuresComeBackAsErrorsWithNoText() {
        // The body is 2,000,001 bytes, which must be refused as too large.
        file("www.slesdrafts.com", "/engine", ByteArray(2_000_001) { 'x'.code.toByte() })
        fun error(address: String) = answer("1", address).also { assertTrue(it.isNull(1)) }.getString(2)
        // A path that climbs out with ".." is refused as an unsupported source.
        assertEquals("Unsupported data source", error("https://draftmeta.com/games/brawl-stars/maps/../../secret"))
        assertEquals("Data source returned HTTP 404", error("https://draftmeta.com/games/brawl-stars/brawlers/nobody"))
        assertEquals("Data response too large", error("https://www.slesdrafts.com/engine"))
        feed("""{"truncated":true,"lastUpdate":"x","matches":[{"mode":"a","map":"b"}]}""")
        assertEquals("Pro feed is incomplete", error("https://$feedHost$feedPath"))
        feed("""{"lastUpdate":"x","matches":[]}""")
        assertEquals("Pro feed is empty", error("https://$feedHost$feedPath"))
    }

    @Test
    fun aBadIdOrAClosedBridgeGetsNoAnswer() {
        file("draftmeta.com", "/games/brawl-stars/brawlers/shelly", "shelly".toByteArray())
        val address = "https://draftmeta.com/games/brawl-stars/brawlers/shelly"
        // An id that is not accepted gets no answer, so the next recorded call is the one for "2".
        bridge.request("x1", address)
        assertEquals("2", answer("2", address).getString(0))
        bridge.close()
        bridge.request("3", address)
        // Time and a looper drain give a late answer the chance to show up, but none may.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(page.calls.isEmpty())
    }
}
