package com.dranotra.agent

import com.dranotra.llm.LlmEngine
import com.dranotra.llm.LlmStats
import com.dranotra.llm.LlmTaskRestart
import com.dranotra.memory.Embedder
import com.dranotra.memory.MemoryDb
import com.dranotra.memory.MemoryStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The agent's rules with a scripted model (not Graph's objects). */
@RunWith(RobolectricTestRunner::class)
class AgentRulesTest {
    private val ctx = RuntimeEnvironment.getApplication()

    /** Gives [replies] in turn, the last one again and again; keeps its calls and the last prompt. */
    private class Llm(private val task: Boolean, vararg val replies: String) : LlmEngine {
        val calls = ArrayList<String>()
        var prompt = ""
        var restart = false
        var refresh = false
        override val lastStats = LlmStats()
        private var n = 0
        private fun next(user: String) = replies[minOf(n++, replies.size - 1)].also { prompt = user }
        override fun prewarm(system: String?, secondarySystem: String?) {}
        override suspend fun ensureLoaded() {}
        override suspend fun beginTask(system: String) = task.also { calls += "begin" }
        override suspend fun taskSend(user: String): String {
            calls += "send"
            if (restart) { restart = false; throw LlmTaskRestart("gpu") }
            return next(user)
        }
        override suspend fun endTask() { calls += "end" }
        override fun shouldRefreshTask() = refresh
        override suspend fun generate(system: String, user: String, maxTokens: Int, reusePrefix: Boolean) =
            next(user.also { calls += "gen" })
        override suspend fun generateStream(
            system: String, user: String, maxTokens: Int, reusePrefix: Boolean, onAccumulated: suspend (String) -> Unit,
        ) = generate(system, user, maxTokens, reusePrefix).also { onAccumulated(it) }
        override suspend fun unload() {}
    }

    private fun agent(llm: Llm) = Agent(llm, MemoryStore(MemoryDb(ctx), Embedder(ctx)), Executor(ctx))

    @Test
    fun planTalksToTheModel() = runBlocking {
        val llm = Llm(true, """{"action":"wait","seconds":0}""", """{"action":"done","text":"ok"}""")
        llm.restart = true; llm.refresh = true
        assertEquals("ok", agent(llm).plan("x", TestIO()))
        assertEquals(listOf("begin", "send", "send", "end", "begin", "send", "end"), llm.calls)

        val gen = Llm(false, """{"action":"back"}""")
        assertEquals("I couldn't finish that in 12 steps.", agent(gen).plan("x", TestIO()))
        assertEquals(listOf("begin") + List(12) { "gen" } + "end", gen.calls)
        assertTrue(gen.prompt, "\n9. " in gen.prompt && "\n8. " !in gen.prompt && "Screen control is off" in gen.prompt)
    }

    @Test
    fun appsOpenOnlyWhenMeant() = runBlocking {
        installApp("Calculator", "com.example.calc")
        installApp("My Bank", "com.example.mybank")
        val no = TestIO(yes = false)
        val agent = agent(Llm(true, """{"action":"open_app","name":"my bank"}"""))
        assertNull(agent.fastPath("open calc", no))
        assertEquals(listOf("Open Calculator?"), no.asked)
        assertEquals("That's me, DranoTra: I'm already here.", agent.fastPath("open com.opitulus.app", no))
        assertEquals("I can't open My Bank: it's a sensitive app.", agent.plan("pay the rent", no))
        assertNull(shadowOf(ctx).nextStartedActivity)
        assertEquals("Opened Calculator.", agent.fastPath("open calculator", no))
    }

    @Test
    fun generalAnswerLeavesActionsToThePlan() = runBlocking {
        val io = TestIO()
        assertEquals("It is 5 pm.", agent(Llm(true, """{"action":"done","text":"It is 5 pm."}""")).generalAnswer("what time is it", io))
        assertEquals(listOf("It is 5 pm." to true), io.spoken)
        assertNull(agent(Llm(true, """{"action":"open_app","name":"Clock"}""")).generalAnswer("can you open the clock", io))
        assertNull(agent(Llm(true, "Sure.")).generalAnswer("open the clock", io))
    }
}
