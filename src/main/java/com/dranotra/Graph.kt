package com.dranotra

import android.content.Context
import com.dranotra.agent.Agent
import com.dranotra.agent.Executor
import com.dranotra.llm.LiteRtLlm
import com.dranotra.llm.LlmEngine
import com.dranotra.memory.Embedder
import com.dranotra.memory.MemoryDb
import com.dranotra.memory.MemoryStore

/**
 * Tiny composition root shared by the Activity and the on-device services. [app] is set in
 * [App.onCreate]; everything else is created lazily on first use.
 */
object Graph {
    /**
     * Reading this before App.onCreate runs throws UninitializedPropertyAccessException.
     */
    lateinit var app: Context   // set by App.onCreate
    /**
     * Kotlin's default lazy is synchronized, so each instance is built once even when first
     * touched from several threads.
     */
    val db by lazy { MemoryDb(app) }
    val embedder by lazy { Embedder(app) }
    val memory by lazy { MemoryStore(db, embedder) }
    val llm: LlmEngine by lazy { LiteRtLlm(app) }
    val executor by lazy { Executor(app) }
    val agent by lazy {
        Agent(
            llm,
            memory,
            executor,
        )
    }

}
