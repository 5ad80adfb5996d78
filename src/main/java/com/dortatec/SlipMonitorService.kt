/*
 * Runs as a foreground service that keeps a Socket.IO connection to the server URL passed in its
 * start intent and reacts to slip events from it. Each "newSlip" payload, or the first item of a
 * "pendingSlips" array, is posted to the main thread, where handleNewSlip downloads the image on a
 * worker thread and inserts it into the shared image collection through MediaStore. Progress is
 * shown by replacing the foreground notification and by broadcasting a status string to this app's
 * own package. A failed download is sent back to the server as a "slipResult" event carrying the
 * error. onStartCommand must run first, because it sets the serverUrl that every later URL is
 * built from.
 */
package com.dortatec

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.MediaStore
import android.util.Log

import androidx.core.app.NotificationCompat

import io.socket.client.IO
import io.socket.client.Socket

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

class SlipMonitorService : Service() {

    companion object {
        private const val TAG = "SlipMonitor"
        private const val CHANNEL_ID = "slip_monitor"
        private const val NOTIF_ID = 1001
        /**
         * Marked volatile so that a read from another thread sees the latest value written by
         * onStartCommand or onDestroy.
         */
        @Volatile
        var isRunning = false
        /**
         * broadcastStatus sends ACTION_STATUS with the text under EXTRA_STATUS, and onStartCommand
         * reads the server address from EXTRA_SERVER_URL.
         */
        const val ACTION_STATUS = "com.dortatec.STATUS"
        const val EXTRA_STATUS  = "status"
        const val EXTRA_SERVER_URL = "server_url"
    }

    private var socket: Socket? = null
    /**
     * Written from the download thread with the content URI of the most recently saved image.
     */
    private var latestSlipUri: Uri? = null
    /**
     * Overwritten by every handled slip, so it always holds the id of the latest one.
     */
    private var currentSlipId: String? = null
    private var serverUrl = ""
    /**
     * Bound to the main looper so that socket callbacks and the download thread can post
     * notification and broadcast work back to it.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val httpClient = OkHttpClient()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        serverUrl = intent?.getStringExtra(EXTRA_SERVER_URL) ?: ""
        // A sticky restart delivers a null intent, which also ends here with an empty URL, and
        // START_NOT_STICKY keeps the system from restarting the service again.
        if (serverUrl.isEmpty()) { stopSelf(); return START_NOT_STICKY }
        isRunning = true
        // The foreground notification is posted before connecting because later updates reuse
        // NOTIF_ID to replace its text.
        startForeground(NOTIF_ID, createNotification("กำลังเชื่อมต่อ..."))
        // Each start command drops the old socket before it builds a new one.
        socket?.disconnect()
        connectSocket()
        return START_STICKY
    }

    // ── Socket ────────────────────────────────────────────────────────────
    private fun connectSocket() {
        try {
            val opts = IO.Options().apply {
                // Websocket is the only transport allowed, and reconnection lets the client retry
                // after a drop, which the disconnect handler reports.
                transports = arrayOf("websocket")
                reconnection = true
            }
            socket = IO.socket(serverUrl, opts)

            // Socket callbacks do not arrive on the main thread, so each one posts its
            // notification and broadcast work through handler.
            socket?.on(Socket.EVENT_CONNECT) {
                Log.d(TAG, "Socket connected")
                // Emitted on every connect, reconnects included, so the server registers this
                // client again each time.
                socket?.emit("registerAndroid")
                handler.post {
                    updateNotification("เชื่อมต่อแล้ว — รอสลิป")
                    broadcastStatus("🟢 เชื่อมต่อแล้ว — รอสลิป")
                }
            }

            socket?.on(Socket.EVENT_DISCONNECT) {
                Log.d(TAG, "Socket disconnected")
                handler.post {
                    updateNotification("ขาดการเชื่อมต่อ กำลังลองใหม่...")
                    broadcastStatus("🟡 ขาดการเชื่อมต่อ กำลังลองใหม่...")
                }
            }

            socket?.on(Socket.EVENT_CONNECT_ERROR) { args ->
                val err = args.getOrNull(0)?.toString() ?: "unknown"
                Log.e(TAG, "Connect error: $err")
                handler.post {
                    updateNotification("เชื่อมต่อไม่ได้: $err")
                    broadcastStatus("🔴 เชื่อมต่อไม่ได้ — เช็ค IP/port\n$err")
                }
            }

            // Event from server
            socket?.on("newSlip") { args ->
                val data = args[0] as? JSONObject ?: return@on
                handler.post { handleNewSlip(data) }
            }

            // Only the first pending slip is handled
            socket?.on("pendingSlips") { args ->
                val arr = args.getOrNull(0) as? JSONArray ?: return@on
                if (arr.length() == 0) return@on
                val data = arr.optJSONObject(0) ?: return@on
                handler.post { handleNewSlip(data) }
            }

            socket?.connect()

        } catch (e: Exception) {
            Log.e(TAG, "Socket error", e)
            updateNotification("เชื่อมต่อไม่ได้: ${e.message}")
            broadcastStatus("🔴 URL ไม่ถูกต้อง: ${e.message}")
        }
    }

    // ── Handle new slip ───────────────────────────────────────────────────
    private fun handleNewSlip(data: JSONObject) {
        // A missing id or filename becomes an empty string, so serverUrl "S" with filename "a.png"
        // gives the URL "S/uploads/a.png".
        val id       = data.optString("id", "")
        val filename = data.optString("filename", "")
        val imageUrl = "$serverUrl/uploads/$filename"

        Log.d(TAG, "New slip: $id")
        currentSlipId = id

        // execute() blocks, so the download and the MediaStore write run off the main thread.
        Thread {
            try {
                // Download image
                val req  = Request.Builder().url(imageUrl).build()
                val resp = httpClient.newCall(req).execute()
                val bytes = resp.body?.bytes() ?: throw Exception("No body")
                // A non-2xx status is raised as an exception carrying the code, such as "HTTP
                // 404", and is handled by the catch below.
                if (!resp.isSuccessful) throw Exception("HTTP ${resp.code}")

                // Save to MediaStore (Gallery) so KPlus file picker can find it
                val uri = saveToGallery(filename, bytes)
                latestSlipUri = uri

                handler.post {
                    updateNotification("📥 รับสลิปแล้ว — กด เพื่อเปิด KPlus")
                    broadcastStatus("📥 รับสลิปแล้ว — เปิด KPlus แล้วเลือกรูปจาก Gallery")
                    showKPlusPrompt()
                }

            } catch (e: Exception) {
                Log.e(TAG, "Download failed", e)
                handler.post {
                    updateNotification("ดาวน์โหลดล้มเหลว: ${e.message}")
                    sendResult(id, error = e.message)
                }
            }
        }.start()
    }

    // ── Save bytes to MediaStore so other apps can find it ───────────────
    private fun saveToGallery(filename: String, bytes: ByteArray): Uri {
        val resolver = contentResolver
        // From Android Q onward the collection URI comes from the primary external volume, and
        // older versions use the legacy constant.
        val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        } else {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }

        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, filename)
            // The MIME type is always image/png, whatever extension the filename has.
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.IS_PENDING, 0)
            }
        }

        // A failed insert or a missing output stream throws, so the caller's catch reports it as a
        // download failure.
        val uri = resolver.insert(collection, values) ?: throw Exception("Failed to create MediaStore entry")
        resolver.openOutputStream(uri)?.use { it.write(bytes) } ?: throw Exception("Failed to open output stream")
        Log.d(TAG, "Saved to gallery: $uri")
        return uri
    }

    // ── Notification to open KPlus and tap สแกน ──────────────────────────
    private fun showKPlusPrompt() {
        // Returns without any prompt if no launch intent exists for the hard-coded package.
        val launchIntent = packageManager
            .getLaunchIntentForPackage("com.kasikorn.retail.mbanking.wap")
            ?: return

        val pending = PendingIntent.getActivity(this, 0, launchIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        val notif = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("📱 เปิด KPlus และสแกน")
            .setContentText("รูปบันทึกไว้ใน Gallery แล้ว — ไปที่ KPlus > สแกน > เลือกรูป")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()

        val nm = getSystemService(NotificationManager::class.java)
        // NOTIF_ID + 1 keeps this prompt apart from the foreground notification, so neither
        // replaces the other, and auto-cancel dismisses it on tap.
        nm.notify(NOTIF_ID + 1, notif)
    }

    /**
     * Only the optional fields that are non-null are added; for example, id "7" with error "HTTP
     * 404" emits {"slipId":"7","error":"HTTP 404"}.
     */
    private fun sendResult(slipId: String, amount: String? = null, recipient: String? = null, error: String? = null) {
        val result = JSONObject().apply {
            put("slipId", slipId)
            amount?.let    { put("amount", it) }
            recipient?.let { put("recipient", it) }
            error?.let     { put("error", it) }
        }
        // Nothing is emitted while socket is null.
        socket?.emit("slipResult", result)
        Log.d(TAG, "Sent result for $slipId")
    }

    // ── Notification helpers ──────────────────────────────────────────────
    private fun createNotificationChannel() {
        // The low-importance channel is used by both the foreground notification and the prompt.
        val ch = NotificationChannel(CHANNEL_ID, "Slip Monitor", NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java).createNotificationChannel(ch)
    }

    private fun createNotification(text: String): Notification {
        val intent    = Intent(this, MainActivity::class.java)
        val pending   = PendingIntent.getActivity(this, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Slip Monitor")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentIntent(pending)
            .build()
    }

    private fun updateNotification(text: String) {
        val nm = getSystemService(NotificationManager::class.java)
        // Posting under NOTIF_ID again replaces the foreground notification's text in place.
        nm.notify(NOTIF_ID, createNotification(text))
    }

    private fun broadcastStatus(msg: String) {
        sendBroadcast(Intent(ACTION_STATUS).apply {
            // setPackage limits delivery of the broadcast to receivers in this app.
            setPackage(packageName)
            putExtra(EXTRA_STATUS, msg)
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the flag before releasing the socket, so readers stop treating the service as
        // running.
        isRunning = false
        socket?.disconnect()
        socket?.close()
    }
}
