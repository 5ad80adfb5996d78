/*
 * Runs the whole app for a set time against the URL given as a system property, printing each
 * change of status, notification or gallery file.
 */
package com.dortatec

import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * Stand-in for the phone, which Robolectric plays here: it has the bank app and a gallery kept
 * under target/gallery/, and starts the app as its user does.
 * Run: mvn -q test -Dtest=Phone -Durl=URL [-Dseconds=N]
 */
@RunWith(RobolectricTestRunner::class)
class Phone {

    /** The gallery: each image saved is the file target/gallery/DISPLAY_NAME. */
    class Gallery : ContentProvider() {
        override fun onCreate() = true
        /**
         * Unlike the platform media provider, which answers insert with a numeric id, this returns
         * the collection Uri plus the display name; openFile then opens target/gallery/<name>
         * directly.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri =
            Uri.withAppendedPath(uri, values!!.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(gallery, uri.lastPathSegment!!), ParcelFileDescriptor.parseMode(mode))
        /**
         * query and getType give null, and delete and update report zero rows, where the platform
         * provider acts on real entries.
         */
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun getType(uri: Uri) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private val app = RuntimeEnvironment.getApplication()
    private val shown = mutableMapOf<Any, String>()
    private var service: ServiceController<SlipMonitorService>? = null

    @Test
    fun run() {
        val bank = "com.kasikorn.retail.mbanking.wap"
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(bank),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = bank; name = "$bank.Main" } })
        gallery.deleteRecursively()
        gallery.mkdirs()
        Robolectric.setupContentProvider(Gallery::class.java, "media")

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.server_url).setText(System.getProperty("url", ""))
        activity.findViewById<TextView>(R.id.toggle).performClick()
        val status = activity.findViewById<TextView>(R.id.status)
        run(System.getProperty("seconds", "60").toLong() * 1000, status)

        activity.findViewById<TextView>(R.id.toggle).performClick()
        run(1000, status)
        println("final status: ${status.text}; service running: ${SlipMonitorService.isRunning}")
    }

    /** Runs the main looper for [millis], starting and stopping the service as the app asks. */
    private fun run(millis: Long, status: TextView) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            shadowOf(app).nextStartedService?.let {
                service = Robolectric.buildService(SlipMonitorService::class.java, it).create().startCommand(0, 1)
            }
            if (shadowOf(app).nextStoppedService != null) service?.destroy()
            show("status", "status: ${status.text}")
            for (n in app.getSystemService(NotificationManager::class.java).activeNotifications) {
                val extras = n.notification.extras
                show(n.id, "notification ${n.id}: ${extras.getString("android.title")} | ${extras.getString("android.text")}")
            }
            gallery.listFiles()!!.forEach { show(it, "gallery: ${it.name}, ${it.length()} bytes") }
            Thread.sleep(100)
        }
    }

    private fun show(key: Any, line: String) {
        if (shown.put(key, line) != line) println(line)
    }

    companion object {
        val gallery = File("target/gallery")
    }
}
