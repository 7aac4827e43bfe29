package com.dranotra.service

import android.speech.tts.TextToSpeech
import com.dranotra.idleUntil
import com.dranotra.util.ActionLog
import com.dranotra.voice.Mouth
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** Job 6, assistant on/off: with no speech model the loop logs Ears' error and the service stops itself. */
@RunWith(RobolectricTestRunner::class)
class AssistantServiceTest {
    @Test
    fun startStop() {
        val app = RuntimeEnvironment.getApplication()
        AssistantService.start(app)
        val intent = shadowOf(app).nextStartedService
        val c = Robolectric.buildService(AssistantService::class.java, intent).create().startCommand(0, 1)
        val s = shadowOf(c.get())
        assertTrue(AssistantService.running)
        assertNotNull(s.lastForegroundNotification)

        idleUntil { ActionLog.lines.value.any { "Vosk model folder not found" in it } }
        assertTrue(s.isStoppedBySelf)

        AssistantService.stop(app)
        assertEquals(intent.component, shadowOf(app).nextStoppedService.component)
        c.destroy()
        assertFalse(AssistantService.running)
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown)
    }

    /** The engine stops a queued sentence that a flushing one replaces; the reply's wait still ends. */
    @Test
    fun flushedSentenceEndsTheWait() = runBlocking {
        val mouth = Mouth(RuntimeEnvironment.getApplication())
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        val pending = Mouth::class.java.getDeclaredField("pending").apply { isAccessible = true }.get(mouth) as Map<*, *>
        mouth.enqueue("First sentence.", false)
        val first = pending.keys.single() as String
        mouth.enqueue("Second sentence.", true)
        val second = (pending.keys - first).single() as String
        tts.utteranceProgressListener.onStop(first, true)
        tts.utteranceProgressListener.onDone(second)
        withTimeout(5_000) { mouth.awaitAll() }
    }
}
