/*
 * Tests SlipMonitorService under Robolectric against a node process that serves a temporary folder
 * of slips. A daemon thread collects the lines the process prints into printed. announce writes
 * slip names to the process's input. Most checks poll through await, which idles the main looper,
 * because the service works across threads and its broadcasts and notifications only settle there.
 * Saved images go through the shadow content resolver, where slip registers a stream per gallery
 * Uri to capture the written bytes. tearDown destroys the service before the process, then deletes
 * the folder.
 */
package com.dortatec

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class SlipMonitorServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val folder = Files.createTempDirectory("slips").toFile()
    /**
     * A copy-on-write list, because the reader thread appends while the test thread scans it.
     */
    private val printed = CopyOnWriteArrayList<String>()
    private var server: Process? = null
    private var controller: ServiceController<SlipMonitorService>? = null

    @After
    fun tearDown() {
        controller?.destroy()
        server?.destroy()
        folder.deleteRecursively()
    }

    /** Starts the server stand-in on [folder], then the service against it. */
    private fun startBoth() {
        server = ProcessBuilder("node", "stubs/server/server.js", "0", folder.path).start()
        val lines = server!!.inputStream.bufferedReader()
        // The first line is read here, before the reader thread starts, so the thread never
        // consumes it; a line ending "port 41234" gives "41234".
        val port = lines.readLine().substringAfterLast(' ')
        // A daemon thread, so a read still blocked on the process's output does not keep the JVM
        // alive.
        Thread { lines.forEachLine { printed += it } }.apply { isDaemon = true }.start()
        start("http://localhost:$port")
    }

    private fun start(url: String) {
        val intent = Intent(app, SlipMonitorService::class.java).putExtra(SlipMonitorService.EXTRA_SERVER_URL, url)
        // Flags 0 and start id 1; later calls on the controller reuse this same service instance.
        controller = Robolectric.buildService(SlipMonitorService::class.java, intent).create().startCommand(0, 1)
    }

    /** Runs the main looper until [done] holds, for ten seconds at most. */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            // Checked before each idle, so the test fails once ten seconds pass without done
            // holding.
            assertTrue("timed out", System.currentTimeMillis() < end)
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
    }

    private fun printed(start: String) = printed.any { it.startsWith(start) }

    private fun announce(name: String) = server!!.outputStream.run { write("$name\n".toByteArray()); flush() }

    private fun notification(id: Int) =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)

    /**
     * Reads Notification.EXTRA_TEXT of notification 1001; if that notification does not exist yet,
     * this throws, so callers put cheaper checks first with &&.
     */
    private fun text() = notification(1001).extras.getCharSequence("android.text").toString()

    /**
     * Matches by prefix, such as a leading emoji. The !! throws if any recorded broadcast lacks
     * EXTRA_STATUS.
     */
    private fun status(start: String) =
        shadowOf(app).broadcastIntents.any { it.getStringExtra(SlipMonitorService.EXTRA_STATUS)!!.startsWith(start) }

    /** Writes a slip into [folder]; what the service saves as gallery entry [id] lands in the stream returned. */
    private fun slip(name: String, id: Int) = ByteArrayOutputStream().also {
        // The file's content is its own name, so finding that name in the returned stream proves
        // the bytes were copied through.
        File(folder, name).writeText(name)
        val collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        // The stream only receives data if the Uri the resolver hands the service for its insert
        // is exactly collection/id, so id must match the order of inserts.
        shadowOf(app.contentResolver).registerOutputStream(Uri.parse("$collection/$id"), it)
    }

    /**
     * insertStatements records every insert in order, giving both which slips were saved and in
     * what order.
     */
    private fun savedNames() = shadowOf(app.contentResolver).insertStatements
        .map { it.contentValues.getAsString(MediaStore.Images.Media.DISPLAY_NAME) }

    @Test
    fun emptyUrlOrNullIntentStopsAtOnce() {
        // Covers both an empty URL extra and a null intent.
        for (intent in listOf(Intent().putExtra(SlipMonitorService.EXTRA_SERVER_URL, ""), null)) {
            val service = Robolectric.buildService(SlipMonitorService::class.java).create().get()
            // Called directly rather than through the controller, which is what allows a null
            // intent.
            service.onStartCommand(intent, 0, 1)
            assertTrue(shadowOf(service).isStoppedBySelf)
            assertFalse(SlipMonitorService.isRunning)
        }
    }

    @Test
    fun connectsAndRegisters() {
        startBoth()
        // The && keeps text() from running before the notification can exist.
        await { printed("registerAndroid") && text() == "เชื่อมต่อแล้ว — รอสลิป" }
        assertTrue(SlipMonitorService.isRunning)
        // A second start with start id 2; the expected disconnect plus a second registration show
        // that the service reconnects rather than keeping the old link.
        controller!!.startCommand(0, 2)
        await { printed("client left") && printed.count { it.startsWith("registerAndroid") } == 2 }
    }

    @Test
    fun announcedSlipIsSavedAndOpensTheBankAppWhenInstalled() {
        startBoth()
        await { printed("registerAndroid") }
        val saved = slip("a.png", 1)
        announce("a.png")
        await { status("📥") }
        assertEquals("a.png", saved.toString())
        assertEquals(listOf("a.png"), savedNames())
        assertEquals("image/png", shadowOf(app.contentResolver).insertStatements[0].contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))
        // Without a launcher entry for the bank package, no notification 1002 is expected.
        assertNull(notification(1002))

        val bank = "com.kasikorn.retail.mbanking.wap"
        // Makes the launcher query for that package resolve, after which the service is expected
        // to post notification 1002 whose content intent targets that package.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(bank),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = bank; name = "$bank.Main" } })
        slip("b.png", 2)
        announce("b.png")
        await { notification(1002) != null }
        assertEquals(bank, shadowOf(notification(1002).contentIntent).savedIntent.component?.packageName)
    }

    @Test
    fun onlyTheFirstPendingSlipIsSaved() {
        // Both slips exist before the service connects; only the first is expected to be saved.
        val saved = slip("a.png", 1)
        slip("b.png", 2)
        startBoth()
        await { status("📥") }
        assertEquals(listOf("a.png"), savedNames())
        assertEquals("a.png", saved.toString())
    }

    @Test
    fun failedDownloadIsReportedToTheServer() {
        startBoth()
        await { printed("registerAndroid") }
        announce("missing.png")
        // The whole reported line is matched, including the slip id and the HTTP status.
        await { printed("slipResult {\"slipId\":\"missing.png\",\"error\":\"HTTP 404\"}") }
        assertEquals("ดาวน์โหลดล้มเหลว: HTTP 404", text())
        assertEquals(listOf<String>(), savedNames())
    }

    @Test
    fun connectionTroubleIsReported() {
        // Binds a free port and closes it at once, so connecting there is refused.
        start("http://localhost:${ServerSocket(0).use { it.localPort }}")
        await { status("🔴 เชื่อมต่อไม่ได้") }
        controller!!.destroy()
        // The space makes the URL unparsable. No await follows, because the shadow records
        // broadcasts as they are sent and this status is expected within startCommand.
        start("http://bad host:1")
        assertTrue(status("🔴 URL ไม่ถูกต้อง"))
    }

    @Test
    fun stoppingDisconnects() {
        startBoth()
        await { printed("registerAndroid") }
        // Destroying the service is expected to close the link, which the process reports, and to
        // clear isRunning.
        controller!!.destroy()
        await { printed("client left") }
        assertFalse(SlipMonitorService.isRunning)
    }
}
