/*
 * Starts or stops SlipMonitorService from one button and mirrors the service's status broadcasts
 * into a text view. Each click reads the service's static isRunning flag to choose the branch, so
 * the activity itself keeps no record of whether it started anything. The status receiver is
 * registered in onCreate and unregistered in onDestroy, so status updates arrive only while this
 * activity exists.
 */
package com.dortatec

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

/**
 * Screen that starts and stops SlipMonitorService and shows each status it broadcasts.
 */
class MainActivity : Activity() {

    private lateinit var statusText: TextView

    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without EXTRA_STATUS yields null here, which leaves the view empty.
            statusText.text = intent.getStringExtra(SlipMonitorService.EXTRA_STATUS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        statusText = findViewById(R.id.status)
        val urlField = findViewById<EditText>(R.id.server_url)

        findViewById<Button>(R.id.toggle).setOnClickListener {
            val intent = Intent(this, SlipMonitorService::class.java)
            // The flag is read at click time, so a second click after a start only stops the
            // service once the service has set isRunning.
            if (SlipMonitorService.isRunning) {
                stopService(intent)
            } else {
                // The URL goes over exactly as typed, empty included; the service tests expect an
                // empty URL to make the service stop itself at once.
                intent.putExtra(SlipMonitorService.EXTRA_SERVER_URL, urlField.text.toString())
                startForegroundService(intent)
            }
        }

        val filter = IntentFilter(SlipMonitorService.ACTION_STATUS)
        // From Android 13 (Tiramisu), a receiver says whether other apps may reach it, and
        // notifications need the user's permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Not exported, so only broadcasts from this app or the system reach the receiver.
            registerReceiver(statusReceiver, filter, RECEIVER_NOT_EXPORTED)
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        } else {
            registerReceiver(statusReceiver, filter)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate; skipping it would leave the receiver registered
        // against a destroyed activity.
        unregisterReceiver(statusReceiver)
    }
}
