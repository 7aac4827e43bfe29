package com.dranotra.agent

/**
 * Presentation surface the agent talks to.
 */
interface AgentIO {
    /** Binary approval question for the current trigger's UX. */
    suspend fun confirm(question: String): Boolean

    /** Streaming reply output. Default: does nothing. */
    suspend fun onSpeakChunk(text: String, flush: Boolean) {}
}
