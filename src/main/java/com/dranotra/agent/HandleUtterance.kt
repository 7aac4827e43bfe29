/*
 * Each answerer returns null to pass the utterance on, so the first non-null reply wins; failures
 * become a spoken error reply, and the elapsed time and reply are logged either way.
 */
package com.dranotra.agent

import com.dranotra.util.ActionLog

import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

// Body of handle: normalizes the utterance, then tries fast path → personal memory → general answer → routine offer → plan.
class HandleUtterance(private val utterance: String, private val agent: Agent, private val io: AgentIO) : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String {
        // Lowercasing runs first so both spellings match, e.g. "Turn on Wi-Fi " becomes "turn on
        // wifi".
        val text = utterance.lowercase(Locale.ROOT).trim()
            .replace("wi fi", "wifi")
            .replace("wi-fi", "wifi")
        // Blank input returns an empty reply and logs nothing.
        if (text.isEmpty()) return ""
        ActionLog.add("heard: $text")
        val t0 = System.currentTimeMillis()
        val reply = try {
            agent.fastPath(text, io)
                ?: agent.personalMemoryAnswer(text)
                ?: agent.generalAnswer(text, io)
                ?: agent.offerRoutine(text, io)
                ?: agent.plan(text, io)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled coroutine is not turned into a spoken error.
            throw e
        } catch (e: Exception) {
            ActionLog.add("error: ${e.message}")
            "Something went wrong: ${e.message ?: "unknown error"}"
        }
        ActionLog.add("timing total: ${System.currentTimeMillis() - t0}ms")
        ActionLog.add("said: $reply")
        return reply
    }
}
