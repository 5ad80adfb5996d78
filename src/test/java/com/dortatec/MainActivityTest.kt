/*
 * Drives MainActivity under Robolectric in a single test. A status broadcast must reach the status
 * view, and the toggle must start the service with the typed URL. Once isRunning is true, the
 * toggle must stop it. The service is never really created: only the intents that the activity
 * hands to start and stop are checked.
 */
package com.dortatec

import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * isRunning is static, so a value set in one test would otherwise carry into the next.
     */
    @After
    fun tearDown() { SlipMonitorService.isRunning = false }

    @Test
    fun showsStatusAndStartsThenStopsTheService() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val toggle = activity.findViewById<TextView>(R.id.toggle)
        activity.sendBroadcast(Intent(SlipMonitorService.ACTION_STATUS)
            .setPackage(activity.packageName).putExtra(SlipMonitorService.EXTRA_STATUS, "🟢 ok"))
        // Broadcast delivery is queued on the main looper, so the view only changes after it is
        // idled.
        ShadowLooper.idleMainLooper()
        assertEquals("🟢 ok", activity.findViewById<TextView>(R.id.status).text.toString())

        activity.findViewById<EditText>(R.id.server_url).setText("http://localhost:3000")
        toggle.performClick()
        // Pops the intent recorded by startForegroundService.
        val started = shadowOf(activity).nextStartedService
        assertEquals(SlipMonitorService::class.java.name, started.component?.className)
        assertEquals("http://localhost:3000", started.getStringExtra(SlipMonitorService.EXTRA_SERVER_URL))

        // Set by hand so the next click takes the stop branch, since no real service is running to
        // set it.
        SlipMonitorService.isRunning = true
        toggle.performClick()
        assertEquals(SlipMonitorService::class.java.name, shadowOf(activity).nextStoppedService.component?.className)
    }
}
