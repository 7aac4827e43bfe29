package com.dranotra.llm

/** Figures of one LLM call, as [LiteRtLlm] measures them. */
data class LlmStats(
    val ttftMs: Long = 0,
    val decodeMs: Long = 0,
    val prefillTokens: Int = 0,
    val decodeTokens: Int = 0,
    val setupMs: Long = 0,
    val ctxTokens: Int = 0,
    val mode: String = "",
)
