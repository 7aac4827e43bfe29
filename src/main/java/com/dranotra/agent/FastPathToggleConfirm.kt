package com.dranotra.agent

// Forwards confirmation questions from the fast path to AgentIO.confirm.
class FastPathToggleConfirm(private val io: AgentIO) : suspend (String) -> Boolean {
    override suspend fun invoke(summary: String): Boolean {
        // The reply from io.confirm is returned unchanged, with no default applied.
        return io.confirm(summary)
    }
}
