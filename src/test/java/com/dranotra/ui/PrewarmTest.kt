/*
 * Robolectric test that lays down a vosk folder and a one-line model file, builds and resumes
 * MainActivity, lets the main looper run, then waits until the action log has reported a base
 * prefill timing exactly twice.
 */
package com.dranotra.ui

import android.os.Looper
import com.dranotra.Config
import com.dranotra.Graph
import com.dranotra.idleUntil
import com.dranotra.util.ActionLog
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/** Job 14: resuming the main screen with the LLM present loads it and warms both system prompts. */
@RunWith(RobolectricTestRunner::class)
class PrewarmTest {
    @Test
    fun resumePrewarmsTheLlm() {
        ShadowEnvironment.addExternalDir("sdcard")
        File(Config.voskDir(Graph.app), "am").mkdirs()
        // A single PATTERN => REPLY line; nothing below reads the reply, only the action log.
        Config.llmFile(Graph.app).writeText("ping => ok\n")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        idleUntil { ActionLog.lines.value.count { "timing llm base prefill" in it } == 2 }
    }
}
