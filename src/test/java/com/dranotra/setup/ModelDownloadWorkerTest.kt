package com.dranotra.setup

import android.net.ConnectivityManager
import android.net.NetworkInfo
import androidx.work.Data
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.workDataOf
import com.dranotra.Config
import com.dranotra.idleUntil
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLStreamHandler
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowStatFs

/** Job 4, the model download: only the memory model is missing, so no file is large. */
@RunWith(RobolectricTestRunner::class)
class ModelDownloadWorkerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val part = ModelFiles.EMBEDDER.part(app)

    @Before
    fun files() {
        ShadowStatFs.registerStats(Config.modelsDir(app), 1_000_000, 1_000_000, 1_000_000)
        Config.llmFile(app).writeText("x")
        File(Config.voskDir(app), "am").mkdirs()
    }

    private fun run(): WorkInfo {
        ModelDownloadWorker.start(app)
        lateinit var info: WorkInfo
        idleUntil {
            info = WorkManager.getInstance(app).getWorkInfosForUniqueWork("model-download").get().last()
            info.state.isFinished
        }
        return info
    }

    @Test
    fun throughWorkManager() {
        // On Wi-Fi (the default network here is metered mobile data).
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        RandomAccessFile(part, "rw").use { it.setLength(ModelFiles.EMBEDDER.size) }
        val failed = run()
        assertEquals(WorkInfo.State.FAILED, failed.state)
        assertEquals("Memory search model: checksum did not match, the file was deleted. Tap Retry.",
            failed.outputData.getString("error"))
        assertFalse(part.exists())

        Config.embedderFile(app).writeText("x")
        assertEquals(WorkInfo.State.SUCCEEDED, run().state)
    }

    /** One run of the worker, built by hand so that the attempt count can be set. */
    private fun work(attempt: Int): Result = runBlocking {
        val wm = WorkManagerImpl.getInstance(app)
        val done = SettableFuture.create<Void>().apply { set(null) }
        ModelDownloadWorker(app, WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(),
            WorkerParameters.RuntimeExtras(), attempt, 0, wm.configuration.executor, wm.workTaskExecutor,
            wm.configuration.workerFactory, { _, _, _ -> done }, { _, _, _ -> done })).doWork()
    }

    @Volatile private var range: String? = null
    private var reply: (HttpExchange) -> Unit = {}
    private fun send(code: Int, body: String) {
        reply = { it.sendResponseHeaders(code, body.length.toLong()); it.responseBody.write(body.toByteArray()) }
    }

    @Test
    fun fetchRules() {
        // The models' https hosts are served by a local server.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { range = it.requestHeaders.getFirst("Range"); reply(it); it.close() }
        server.start()
        URL.setURLStreamHandlerFactory { p ->
            if (p != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL) = URL("http", "127.0.0.1", server.address.port, u.file).openConnection()
            }
        }

        // 206: appended to the part file; the body ends short, so the run is retried.
        part.writeText("0123456789")
        send(206, "abc")
        assertEquals(Result.retry(), work(0))
        assertEquals("bytes=10-", range)
        assertEquals("0123456789abc", part.readText())
        // 200: the server ignored the range, so the part starts over.
        send(200, "xyz")
        assertEquals(Result.retry(), work(0))
        assertEquals("xyz", part.readText())

        // Network errors: three retries, then a failure the user can retry.
        send(500, "down")
        assertEquals(Result.retry(), work(2))
        assertEquals(Result.failure(workDataOf("error" to
            "Download interrupted (HTTP 500 from storage.googleapis.com). Tap Retry to resume.")), work(3))

        reply = { it.responseHeaders.add("Location", "http://mirror.example/m"); it.sendResponseHeaders(302, -1) }
        assertEquals(Result.failure(workDataOf("error" to "Refusing a non-HTTPS download link")), work(0))
        server.stop(0)
    }
}
