/*
 * Runs FileDownloader end to end against a local HTTP server. The test checks that a
 * SimpleDownloadListener overriding only completed() is still called with the finished task, and
 * that the file lands on disk. The server serves a fixed body on a free loopback port, and the
 * loop then pumps the download service and the main looper until completed() fires.
 */
package com.ss.common.util

import android.os.Looper
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloader
import com.liulishuo.filedownloader.services.FileDownloadService
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DownloadTest {

    @Test
    fun aListenerWithOnlyCompletedReceivesTheDownloadedFile() {
        val body = "berries theme pack".toByteArray()
        // Port 0 lets the system pick a free port, which is read back through server.address.port.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/pack.zip") { ex ->
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val app = RuntimeEnvironment.getApplication()
            val target = File(app.cacheDir, "pack.zip")
            // Set by completed(); the loop below polls it.
            var done: BaseDownloadTask? = null
            FileDownloader.setup(app)
            FileDownloader.getImpl().create("http://127.0.0.1:${server.address.port}/pack.zip").setPath(target.path)
                .setListener(object : SimpleDownloadListener() {
                    override fun completed(task: BaseDownloadTask) {
                        done = task
                    }
                }).start()
            // filedownloader.properties keeps the service in this process; Robolectric runs a started service only on request.
            for (i in 0 until 400) {
                if (done != null) break
                // Each recorded start request is run by hand through a freshly built
                // SharedMainProcessService.
                shadowOf(app).nextStartedService?.let {
                    Robolectric.buildService(FileDownloadService.SharedMainProcessService::class.java, it).create().startCommand(0, 1)
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
                Thread.sleep(25)
            }
            assertEquals(target.path, done!!.targetFilePath)
            assertEquals("berries theme pack", target.readText())
        } finally {
            // Stopped with no delay, even when an assertion has failed.
            server.stop(0)
        }
    }
}
