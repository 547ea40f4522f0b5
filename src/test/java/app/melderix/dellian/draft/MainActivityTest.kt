/*
 * MainActivity's start flow is driven under Robolectric by clicking through its content column:
 * child 1 is the name field, 2 Start, 3 Stop and 4 the status text. The first click saves the
 * trimmed name and sends the user to the overlay permission settings. Once overlays are allowed,
 * Start asks for notifications and opens the capture request with request code 1. A refusal shows
 * a message, and a grant starts OverlayService carrying the result code and the same data intent.
 * Stop then stops the service.
 */
package app.melderix.dellian.draft

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import stubs.CaptureGrant

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startSavesTheNameAsksForPermissionsAndCaptureThenStartsTheService() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val col = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val status = col.getChildAt(4) as TextView
        (col.getChildAt(1) as EditText).setText(" Marlowe ")
        val start = col.getChildAt(2) as Button
        start.performClick()
        assertEquals("Marlowe", activity.getSharedPreferences("dellian", 0).getString("player", null))
        // Overlays are not yet allowed, so the click leads to the overlay settings screen instead
        // of the capture request.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).nextStartedActivity.action)
        assertTrue(status.text.contains("display over other apps"))

        ShadowSettings.setCanDrawOverlays(true)
        start.performClick()
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        val refused = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1, refused.requestCode)
        // A cancelled capture request leaves the service unstarted and shows the refusal message.
        shadowOf(activity).receiveResult(refused.intent, Activity.RESULT_CANCELED, null)
        assertEquals("Screen sharing was not allowed.", status.text)

        start.performClick()
        val grant = CaptureGrant().intent()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, grant)
        val started = shadowOf(activity.application).nextStartedService
        assertEquals(OverlayService::class.java.name, started.component!!.className)
        assertEquals(Activity.RESULT_OK, started.getIntExtra("code", 0))
        @Suppress("DEPRECATION")
        assertSame(grant, started.getParcelableExtra<Intent>("data"))
        assertEquals("Running. Open Brawl Stars.", status.text)

        (col.getChildAt(3) as Button).performClick()
        assertEquals(OverlayService::class.java.name, shadowOf(activity.application).nextStoppedService.component!!.className)
    }
}
