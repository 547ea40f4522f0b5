/*
 * OverlayService is started the same way the activity starts it, with a saved player name and a
 * capture grant from the stub. The first test feeds the synthetic draft screen through read twice
 * and checks the script that reaches the page. The second test closes the panel and checks that
 * the service stops and tears down its capture and window.
 */
package app.melderix.dellian.draft

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import stubs.CaptureGrant

@RunWith(RobolectricTestRunner::class)
class OverlayServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val grant = CaptureGrant()
    private lateinit var service: ServiceController<OverlayService>

    @Before
    fun start() {
        // commit writes at once, so onStartCommand finds the name.
        app.getSharedPreferences("dellian", 0).edit().putString("player", "Marlowe").commit()
        val intent = Intent(app, OverlayService::class.java)
            .putExtra("code", Activity.RESULT_OK).putExtra("data", grant.intent())
        // startCommand runs onStartCommand, which builds the panel and starts the capture.
        service = Robolectric.buildService(OverlayService::class.java, intent).create().startCommand(0, 1)
    }

    @Test
    fun twoReadsOfTheDraftScreenReachThePage() {
        val frame = DraftScreen.img(DraftScreen.image("Marlowe"))
        val bitmap = Bitmap.createBitmap(frame.px, frame.w, frame.h, Bitmap.Config.ARGB_8888)
        // Two reads are needed because DraftState confirms a key only on its second sighting.
        service.get().read(bitmap)
        service.get().read(bitmap)
        // Draining the main looper runs the posted script so the shadow WebView records it.
        shadowOf(Looper.getMainLooper()).idle()
        // Bull sits in the player's own row and so is left out of the ally list.
        assertEquals("window.dellianDraft({\"draft\":true,\"phase\":\"BAN PHASE\",\"modeText\":\"GEM GRAB\"," +
            "\"mapText\":\"HARD ROCK MINE\",\"bans\":[\"shelly\",\"colt\"],\"ally\":[\"brock\"]," +
            "\"enemy\":[\"jessie\",\"nita\"],\"unknown\":{\"ally\":0,\"enemy\":0}})",
            shadowOf(service.get().web).lastEvaluatedJavascript)
        service.destroy()
    }

    @Test
    fun closingThePanelStopsTheServiceAndRemovesIt() {
        val svc = service.get()
        assertNotNull(shadowOf(svc).lastForegroundNotification)
        val wm = Shadow.extract<ShadowWindowManagerImpl>(svc.getSystemService(WindowManager::class.java))
        // The panel root is the only window the service adds.
        val panel = wm.views.single()
        assertEquals("file:///android_asset/panel.html", shadowOf(find(panel) { it is WebView } as WebView).lastLoadedUrl)
        find(panel) { (it as? TextView)?.text == "\u2715" }!!.performClick()
        assertTrue(shadowOf(svc).isStoppedBySelf)
        // destroy runs onDestroy, which removes the window and stops the projection, as the stub's
        // stopped flag shows.
        service.destroy()
        assertTrue(wm.views.isEmpty())
        assertTrue(grant.stopped)
    }

    /**
     * A depth-first search that returns the first view matching, or null.
     */
    private fun find(v: View, match: (View) -> Boolean): View? =
        if (match(v)) v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), match) } }
}
