package com.dranotra.agent

import com.dranotra.Config
import com.dranotra.Graph
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 12's answers: a fact remembered, a personal question answered from it, a general answer spoken sentence by sentence. */
@RunWith(RobolectricTestRunner::class)
class AgentAnswerTest {
    @Test
    fun answers() = runBlocking {
        Config.llmFile(Graph.app).writeText(
            """
            ^You answer[\s\S]*Memories:\n- ([^\n]+)\n[\s\S]*Question: => You told me: $1
            capital of france => The capital of France is Paris. It lies on the Seine.
            """.trimIndent()
        )
        val io = TestIO()
        assertEquals("Okay, I'll remember that.", Graph.agent.handle("Remember that my dentist is doctor Jones on Main Street", io))
        assertEquals("You told me: my dentist is doctor jones on main street",
            Graph.agent.handle("Who is my dentist?", io))

        val answer = Graph.agent.handle("What is the capital of France?", io)
        assertEquals("The capital of France is Paris. It lies on the Seine.", answer)
        assertEquals(listOf("The capital of France is Paris." to true, "It lies on the Seine." to false), io.spoken)
    }
}
