package com.dranotra.agent

import com.dranotra.Graph
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 12 without the LLM: an empty utterance, the fast path's "open <app>", a close routine offered and replayed. */
@RunWith(RobolectricTestRunner::class)
class AgentCommandTest {
    @Test
    fun commands() = runBlocking {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val io = TestIO()
        installApp("Clock", "com.example.clock")
        assertEquals("", Graph.agent.handle("  ", io))

        assertEquals("Opened Clock.", Graph.agent.handle("Open the Clock app", io))
        assertEquals("com.example.clock", app.nextStartedActivity.`package`)

        Graph.memory.saveMacro("set up morning alarm", JSONArray("""[{"action":"open_app","name":"com.example.clock"}]"""))
        assertEquals("Opened Clock.", Graph.agent.handle("morning alarm set", io))
        assertEquals(listOf("Run your routine \"set up morning alarm\"?"), io.asked)
        assertEquals("com.example.clock", app.nextStartedActivity.`package`)
    }
}
