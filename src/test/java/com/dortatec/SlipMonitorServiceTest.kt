package com.dortatec

import android.content.Intent
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SlipMonitorServiceTest {

    @Test
    fun emptyUrlOrNullIntentStopsAtOnce() {
        for (intent in listOf(Intent().putExtra(SlipMonitorService.EXTRA_SERVER_URL, ""), null)) {
            val service = Robolectric.buildService(SlipMonitorService::class.java).create().get()
            service.onStartCommand(intent, 0, 1)
            assertTrue(shadowOf(service).isStoppedBySelf)
            assertFalse(SlipMonitorService.isRunning)
        }
    }
}
