package com.dranotra.ui

import android.net.ConnectivityManager
import android.widget.CheckBox
import android.widget.ProgressBar
import androidx.work.NetworkType
import androidx.work.WorkManager
import com.dranotra.Config
import com.dranotra.idleUntil
import com.dranotra.setup.ModelFiles
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowStatFs

/** Job 3, the model setup screen, as a user runs it (the download itself never starts here). */
@RunWith(RobolectricTestRunner::class)
class ModelSetupActivityTest {
    @Test
    fun setupScreen() {
        val app = RuntimeEnvironment.getApplication()
        val dir = Config.modelsDir(app)
        Config.llmFile(app).writeText("x")
        ModelFiles.EMBEDDER.part(app).writeBytes(ByteArray(1000))
        ShadowStatFs.registerStats(dir, 100, 10, 10)
        val a = Robolectric.buildActivity(ModelSetupActivity::class.java).setup().get()
        // The screen polls every 500 ms.
        fun poll(cond: () -> Boolean) = idleUntil { ShadowLooper.idleMainLooper(500); cond() }
        fun work() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("model-download").get()

        poll { "Paused. Tap Resume to continue where it stopped." in a.texts() }
        assertTrue(a.texts(), "[ok] Language model (Qwen2.5 1.5B)  1597 MB\n[--] Speech model (Vosk English)  41 MB\n" +
            "[..] Memory search model  6 MB (optional)\n1.60 GB of 1.65 GB  (97%)" in a.texts())
        assertEquals(971, a.views().filterIsInstance<ProgressBar>().single().progress)

        val action = a.text("Resume download")
        action.performClick()
        assertTrue(a.texts(), "Not enough free space: need 0.32 GB, 0.00 GB free." in a.texts())
        assertTrue(work().isEmpty())

        ShadowStatFs.registerStats(dir, 1_000_000, 1_000_000, 1_000_000)
        ModelFiles.setSkipped(app, true)
        action.performClick()
        assertFalse(ModelFiles.skipped(app))
        // Robolectric's network is metered mobile data, so the work waits for Wi-Fi.
        poll { action.text == "Pause" && "Waiting for Wi-Fi…" in a.texts() }

        // Ticking the box while the download waits restarts it on any network.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        a.views().filterIsInstance<CheckBox>().single().performClick()
        assertTrue(ModelFiles.allowMobile(app))
        poll { "Waiting for a connection…" in a.texts() }
        assertEquals(NetworkType.CONNECTED, work().last().constraints.requiredNetworkType)

        action.performClick()
        poll { action.text == "Resume download" }

        a.text("Not now").performClick()
        assertTrue(ModelFiles.skipped(app))
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        assertTrue(a.isFinishing)
    }
}
