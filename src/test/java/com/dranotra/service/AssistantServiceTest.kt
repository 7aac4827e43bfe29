package com.dranotra.service

import com.dranotra.idleUntil
import com.dranotra.util.ActionLog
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
}
