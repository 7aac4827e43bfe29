package com.dranotra.llm

/** The task conversation was replaced: the caller resends a full prompt. */
class LlmTaskRestart(message: String) : Exception(message)
