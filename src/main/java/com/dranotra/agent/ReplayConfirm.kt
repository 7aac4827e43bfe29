package com.dranotra.agent

// Forwards confirmation questions from replay to AgentIO.confirm.
class ReplayConfirm(private val io: AgentIO) : suspend (String) -> Boolean {
    override suspend fun invoke(question: String): Boolean {
        // The user's answer is returned as is, and the question text is not altered.
        return io.confirm(question)
    }
}
