package app.melderix.dellian.draft

import android.app.Activity
import android.graphics.BitmapFactory
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import stubs.CaptureGrant

/**
 * Starts the app as a user would, under Robolectric, and feeds the running overlay the
 * screenshots named in -Dframes (comma-separated), printing the JSON its page receives after each.
 * Left out of the normal test run; the README gives the command.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val col = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        (col.getChildAt(1) as EditText).setText(System.getProperty("player", ""))
        ShadowSettings.setCanDrawOverlays(true) // the user allowed "display over other apps"
        (col.getChildAt(2) as Button).performClick()
        // the user allows screen sharing; Android then starts the service
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent,
            Activity.RESULT_OK, CaptureGrant().intent())
        val started = shadowOf(activity.application).nextStartedService
        val service = Robolectric.buildService(OverlayService::class.java, started).create().startCommand(0, 1)
        for (path in System.getProperty("frames", "").split(',').filter { it.isNotBlank() }) {
            service.get().read(BitmapFactory.decodeFile(path) ?: error("cannot read $path"))
            shadowOf(Looper.getMainLooper()).idle()
            println("$path: " + shadowOf(service.get().web).lastEvaluatedJavascript
                .removePrefix("window.dellianDraft(").removeSuffix(")"))
        }
        service.destroy()
    }
}
