/*
 * Shows a one-screen setup form and starts the overlay service once the needed grants are in
 * place. Start saves the typed name under "player" in the "dellian" preferences. It then sends the
 * user to overlay settings if drawing over other apps is not allowed, asks for notification
 * permission on API 33 and later, and requests screen capture. onActivityResult passes the granted
 * capture result to OverlayService as the extras code and data, then moves the task to the
 * background.
 */
package app.melderix.dellian.draft

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

class MainActivity : Activity() {

    private lateinit var name: EditText
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences("dellian", MODE_PRIVATE)
        // This is 16 dp in pixels; for example, density 2.0 gives 32 px. The top padding below
        // uses twice that.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad * 2, pad, pad)
        }
        TextView(this).apply {
            textSize = 15f
            text = "Dellian Draft reads the ranked draft screen and floats your best picks over Brawl Stars.\n\n" +
                "1. Allow \"Display over other apps\" when asked.\n" +
                "2. Tap Start. When Android asks what to share, choose \"A single app\" and pick Brawl Stars (the panel then never covers what it reads), or \"Entire screen\" and keep the panel away from the team rows, the bans and the map name.\n" +
                "3. Open Brawl Stars and start a ranked match. Drag the panel by its top bar; \u2013 shrinks it, \u2922 shows the full guide, \u2715 stops.\n\n" +
                "Your in-game name (used to tell your row from your teammates'):"
        }.also(col::addView)
        name = EditText(this).apply {
            // This is filled from the name saved by the last Start, or left empty the first time.
            setText(prefs.getString("player", ""))
            hint = "Your Brawl Stars name"
            isSingleLine = true
        }
        col.addView(name)
        col.addView(Button(this).apply {
            text = "Start"
            setOnClickListener { start() }
        })
        col.addView(Button(this).apply {
            text = "Stop"
            setOnClickListener { stopService(Intent(this@MainActivity, OverlayService::class.java)) }
        })
        status = TextView(this).apply { setPadding(0, pad, 0, 0) }
        col.addView(status)
        setContentView(col)
    }

    private fun start() {
        getSharedPreferences("dellian", MODE_PRIVATE).edit()
            .putString("player", name.text.toString().trim()).apply()
        // This returns without asking for capture, so the user must come back and tap Start again
        // after granting.
        if (!Settings.canDrawOverlays(this)) {
            status.text = "Allow Dellian Draft to display over other apps, then come back and tap Start."
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:$packageName")))
            return
        }
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // The capture request below runs at once and does not wait for the answer to this
            // prompt.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 2)
        }
        val mpm = getSystemService(MediaProjectionManager::class.java)
        @Suppress("DEPRECATION")
        startActivityForResult(mpm.createScreenCaptureIntent(), 1)
    }

    @Deprecated("framework Activity API")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a granted result that has data starts the service; a cancelled prompt just updates
        // the status text.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            val svc = Intent(this, OverlayService::class.java)
                .putExtra("code", resultCode).putExtra("data", data)
            startForegroundService(svc)
            status.text = "Running. Open Brawl Stars."
            // Moves this task behind the others so the user can switch to the game while the
            // overlay runs.
            moveTaskToBack(true)
        } else if (requestCode == 1) {
            status.text = "Screen sharing was not allowed."
        }
    }
}
