/*
 * STAND-IN for the system's screen-capture grant. On a device, the capture prompt that
 * MainActivity opens hands back an Intent holding a projection token issued by the system;
 * under Robolectric there is no system to issue one. This binder plays that token: it answers
 * the calls MediaProjection makes on it and tells its callbacks when it is stopped.
 */
package stubs

import android.app.ActivityOptions
import android.content.Intent
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjectionManager
import android.os.Bundle

class CaptureGrant : IMediaProjection.Stub() {
    private val callbacks = ArrayList<IMediaProjectionCallback>()
    var stopped = false
        private set

    override fun start(callback: IMediaProjectionCallback) { callbacks += callback }
    override fun stop() {
        stopped = true
        callbacks.toList().forEach { it.onStop() }
    }
    override fun canProjectAudio() = false
    override fun canProjectVideo() = true
    override fun canProjectSecureVideo() = false
    override fun applyVirtualDisplayFlags(flags: Int) = flags
    override fun registerCallback(callback: IMediaProjectionCallback) { callbacks += callback }
    override fun unregisterCallback(callback: IMediaProjectionCallback) { callbacks -= callback }
    override fun getLaunchCookie(): ActivityOptions.LaunchCookie? = null
    override fun setLaunchCookie(cookie: ActivityOptions.LaunchCookie?) {}
    override fun getTaskId() = -1
    override fun setTaskId(id: Int) {}
    override fun isValid() = !stopped
    override fun notifyVirtualDisplayCreated(displayId: Int) {}

    /** The result Intent that the capture prompt hands back when the user allows it. */
    fun intent(): Intent = Intent().putExtras(Bundle().apply {
        putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, this@CaptureGrant)
    })
}
