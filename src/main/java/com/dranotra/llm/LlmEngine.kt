package com.dranotra.llm

import com.dranotra.Config

/** The on-device language model as the agent sees it; [LiteRtLlm] is the implementation. */
interface LlmEngine {
    /** Timing and context figures of the last completed call. */
    val lastStats: LlmStats

    /** Loads the engine in the background and warms the conversations for the given system prompts. */
    fun prewarm(system: String?, secondarySystem: String? = null)

    suspend fun ensureLoaded()

    /** Opens the task conversation; false when only per-call [generate] is available. */
    suspend fun beginTask(system: String): Boolean

    /** One turn of the task conversation; throws [LlmTaskRestart] when the history was lost. */
    suspend fun taskSend(user: String): String

    suspend fun endTask()

    /** True when the task conversation should be closed and opened again. */
    fun shouldRefreshTask(): Boolean

    suspend fun generate(system: String, user: String, maxTokens: Int = Config.LLM_MAX_OUTPUT_TOKENS, reusePrefix: Boolean = true): String

    /** Like [generate], handing the accumulated reply to [onAccumulated] while it is written. */
    suspend fun generateStream(
        system: String, user: String, maxTokens: Int, reusePrefix: Boolean,
        onAccumulated: suspend (String) -> Unit,
    ): String

    suspend fun unload()
}
