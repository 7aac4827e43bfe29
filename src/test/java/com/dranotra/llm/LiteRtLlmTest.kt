package com.dranotra.llm

import com.dranotra.Config
import com.dranotra.Graph
import com.dranotra.util.ActionLog
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiteRtLlmTest {
    private fun logged(prefix: String) = ActionLog.lines.value.count { it.substringAfter("  ").startsWith(prefix) }

    @Test
    fun llmStreamsKeepsTaskTurnsAndUnloads() = runBlocking {
        val llm = Graph.llm
        val missing = runCatching { llm.generate("You answer briefly.", "hello") }.exceptionOrNull()
        assertTrue("$missing", missing?.message.orEmpty().startsWith("LLM model not found"))

        Config.llmFile(Graph.app).writeText(
            "# test model\ncapital of (\\w+) => The capital of $1 is a fine city. It has parks.\n" +
                "step (\\d+) => did step $1\nping => ok\n",
        )
        val seen = ArrayList<String>()
        val reply = llm.generateStream("You answer briefly.", "capital of peru?", 64, true) { seen += it }
        assertEquals("The capital of peru is a fine city. It has parks.", reply)
        assertEquals(reply, seen.last())
        assertTrue(seen.size > 2 && seen.zipWithNext().all { (a, b) -> b.startsWith(a) && b.length > a.length })

        // One task conversation, cloned from the warmed base, keeps its turns.
        assertTrue(llm.beginTask("You plan in JSON."))
        assertEquals(1, logged("LLM task conversation opened (clone=true)"))
        assertEquals("did step 1", llm.taskSend("step 1"))
        val ctx1 = llm.lastStats.ctxTokens
        assertEquals("did step 2", llm.taskSend("step 2"))
        assertEquals("task-turn2", llm.lastStats.mode)
        assertTrue(llm.lastStats.ctxTokens > ctx1)
        repeat(7) { llm.taskSend("step 3") }
        assertFalse(llm.shouldRefreshTask())
        llm.taskSend("step 10")
        assertTrue(llm.shouldRefreshTask())

        // Unload closes the engine; the next call loads it again.
        llm.unload()
        assertEquals(1, logged("LLM unloaded"))
        assertFalse(llm.shouldRefreshTask())
        llm.generate("You answer briefly.", "ping")
        assertEquals(2, logged("LLM loaded"))
    }
}
