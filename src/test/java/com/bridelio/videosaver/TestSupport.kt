package com.bridelio.videosaver

import android.os.Looper
import android.provider.MediaStore
import android.view.ViewGroup
import com.bridelio.videosaver.databinding.ActivityMainBinding
import com.android.providers.media.DownloadsProvider
import com.sun.net.httpserver.HttpServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress

/** Puts the MediaStore stand-in in place, as the device would, and launches the screen. */
fun launchScreen(): ActivityController<MainActivity> {
    setUpMediaStore()
    // A new process: the engine starts again, from this test's app folders.
    EngineManager::class.java.getDeclaredField("state").apply { isAccessible = true }
        .set(null, EngineManager.State.IDLE)
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

fun setUpMediaStore() {
    Robolectric.setupContentProvider(DownloadsProvider::class.java, MediaStore.AUTHORITY)
}

/** The screen's views, looked up anew: bind fails when the layout lacks one. */
fun bindingOf(activity: MainActivity): ActivityMainBinding =
    ActivityMainBinding.bind(activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))

/** Runs the main looper until [done] holds; fails after [seconds]. */
fun waitUntil(what: String, seconds: Long = 60, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}

fun lastToast(): String? = ShadowToast.getTextOfLatestToast()

/**
 * Serves [body] as video/mp4 on 127.0.0.1 at any path, or [status] with no body when it is not 200;
 * [chunkDelayMs] makes it send slowly. Stop it when done.
 */
fun serveVideo(body: ByteArray, status: Int = 200, chunkDelayMs: Long = 0): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            exchange.responseHeaders.add("Content-Type", "video/mp4")
            val head = exchange.requestMethod == "HEAD" || status != 200
            exchange.sendResponseHeaders(status, if (head) -1 else body.size.toLong())
            runCatching {
                if (!head) for (start in body.indices step 16 * 1024) {
                    exchange.responseBody.write(body, start, minOf(16 * 1024, body.size - start))
                    exchange.responseBody.flush()
                    Thread.sleep(chunkDelayMs)
                }
            }
            exchange.close()
        }
        executor = java.util.concurrent.Executors.newCachedThreadPool()
        start()
    }

fun HttpServer.link(name: String) = "http://127.0.0.1:${address.port}/$name"
