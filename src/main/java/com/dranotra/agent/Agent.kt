package com.dranotra.agent

import com.dranotra.llm.LlmEngine
import com.dranotra.memory.MemoryStore
import kotlinx.coroutines.coroutineScope

/** SKELETON: the agent; handle runs [HandleUtterance]. */
class Agent(private val llm: LlmEngine, private val memory: MemoryStore, private val executor: Executor) {

    suspend fun handle(utterance: String, io: AgentIO): String =
        coroutineScope { HandleUtterance(utterance, this@Agent, io).invoke(this) }

    fun prewarm() { TODO() }

    suspend fun fastPath(text: String, io: AgentIO): String? = TODO()
    suspend fun personalMemoryAnswer(text: String): String? = TODO()
    suspend fun generalAnswer(text: String, io: AgentIO): String? = TODO()
    suspend fun offerRoutine(text: String, io: AgentIO): String? = TODO()
    suspend fun plan(text: String, io: AgentIO): String = TODO()

    companion object {
        val SENTENCE_END = Regex("[.!?](\\s|$)")
    }
}
