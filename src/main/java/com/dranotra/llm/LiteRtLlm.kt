package com.dranotra.llm

import android.content.Context
import android.os.Build
import com.google.ai.edge.litertlm.Backend
import com.google.ai.edge.litertlm.Content
import com.google.ai.edge.litertlm.Contents
import com.google.ai.edge.litertlm.Conversation
import com.google.ai.edge.litertlm.ConversationConfig
import com.google.ai.edge.litertlm.Engine
import com.google.ai.edge.litertlm.EngineConfig
import com.google.ai.edge.litertlm.ExperimentalFlags
import com.google.ai.edge.litertlm.SamplerConfig
import com.dranotra.Config
import com.dranotra.util.ActionLog
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * On-device text LLM via LiteRT-LM.
 *
 * The engine loads on first use (or prewarm) and unloads after 90 s of inactivity. System
 * prompts are prefilled into cached base conversations; per-call conversations are cloned
 * from them when prefix reuse is available, otherwise created fresh.
 */
class LiteRtLlm(private val ctx: Context) : LlmEngine {

    private val mutex = Mutex()
    private var engine: Engine? = null
    /**
     * SupervisorJob keeps one failed prewarm or unload from cancelling the other jobs in this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var idleJob: Job? = null
    private var allowGpu = Config.LLM_USE_GPU

    override var lastStats: LlmStats = LlmStats()
        private set

    // Persistent conversation for the current task; turns accumulate in its KV cache.
    // All access is serialized by [mutex].
    private var task: Conversation? = null
    private var taskSystem: String? = null
    private var taskTurns = 0
    private var prevTaskTokens = 0
    private var taskCloned = false

    // Pre-warmed base conversations keyed by (system prompt, maxTokens). Calls clone a base so the
    // system prompt is not prefilled again. LRU-capped at two bases to bound native memory.
    private data class BaseKey(val system: String, val maxTokens: Int)
    /**
     * The third argument, true, makes the map access-ordered: each get moves its entry to the
     * tail, so the first entry is always the least-recently-used base.
     */
    private val bases = LinkedHashMap<BaseKey, Conversation>(4, 0.75f, true)
    private fun closeBasesLocked() {
        for (c in bases.values) runCatching { c.close() }
        bases.clear()
    }

    /**
     * When `llm_onebase.txt` exists, the secondary base is not prewarmed and only JSON system
     * prompts use the base+clone path.
     */
    private val oneBase = File(Config.modelsDir(ctx), "llm_onebase.txt").exists()

    /** Base+clone (KV-prefix reuse) path; false after a reuse failure → createConversation per turn. */
    private var reuseOk = !File(Config.modelsDir(ctx), "llm_noreuse.txt").exists()

    private fun config(system: String, maxTokens: Int = Config.LLM_MAX_OUTPUT_TOKENS) = ConversationConfig(
        systemInstruction = Contents.of(system),
        samplerConfig = SamplerConfig(topK = 20, topP = 0.9, temperature = 0.2),
        maxNumTokens = maxTokens,
    )

    /** Loads the engine in the background and warms base conversations: [secondarySystem]
     *  (maxTokens 64) first unless [oneBase], then [system] (maxTokens 128). No-ops if reuse is off. */
    override fun prewarm(system: String?, secondarySystem: String?) {
        scope.launch {
            var e: Engine? = null
            mutex.withLock {
                idleJob?.cancel()
                e = runCatching { engine ?: load().also { engine = it } }
                    .onFailure {
                        // runCatching would otherwise swallow cancellation. Rethrowing lets the
                        // coroutine stop.
                        if (it is CancellationException) throw it
                        ActionLog.add("LLM prewarm failed: ${it.message}")
                    }.getOrNull()
                // Rearmed even when loading failed, so the timer state stays the same on both
                // paths.
                scheduleUnload()
            }
            val eng = e ?: return@launch
            if (!reuseOk) return@launch
            if (secondarySystem != null && !oneBase) {
                // Gives other coroutines waiting on the mutex a chance to run between base
                // warm-ups.
                yield()
                mutex.withLock {
                    idleJob?.cancel()
                    // Re-reads engine because the lock was released since loading, and another
                    // call may have replaced it.
                    runCatching { baseFor(engine ?: eng, secondarySystem, Config.LLM_ANSWER_MAX_TOKENS) }
                        .onFailure {
                            if (it is CancellationException) throw it
                            ActionLog.add("LLM prewarm answer base failed: ${it.message}")
                        }
                    scheduleUnload()
                }
            }
            if (system != null) {
                yield()
                mutex.withLock {
                    idleJob?.cancel()
                    runCatching { baseFor(engine ?: eng, system, Config.LLM_MAX_OUTPUT_TOKENS) }
                        .onFailure {
                            if (it is CancellationException) throw it
                            ActionLog.add("LLM prewarm base failed: ${it.message}")
                        }
                    scheduleUnload()
                }
            }
        }
    }

    override suspend fun ensureLoaded() = withContext(Dispatchers.Default) {
        mutex.withLock { idleJob?.cancel(); if (engine == null) engine = load(); scheduleUnload() }
    }

    private fun scheduleUnload() {
        // Only one unload timer is pending at a time.
        idleJob?.cancel()
        // Unload after 90 s of inactivity.
        idleJob = scope.launch { delay(Config.LLM_IDLE_UNLOAD_MS); unload() }
    }

    /** Get (or build + warm) the cached base conversation for [system]+[maxTokens]. Caller holds [mutex]. */
    private fun baseFor(e: Engine, system: String, maxTokens: Int): Conversation {
        val key = BaseKey(system, maxTokens)
        bases[key]?.let { cached ->
            if (cached.isAlive) return cached
            runCatching { cached.close() }; bases.remove(key)   // not alive → drop, warm a fresh one below
        }
        // Drops entries until there is room for one more, keeping at most two bases.
        while (bases.size >= 2) { // LRU: drop the least-recently-used (access-ordered)
            val eldest = bases.entries.firstOrNull() ?: break
            runCatching { eldest.value.close() }; bases.remove(eldest.key)
        }
        val t0 = System.currentTimeMillis()
        val base = e.createConversation(config(system, maxTokens))
        // One short turn prefills the system prompt into the base.
        val probePrompt =
            if ("JSON" in system) "Ping. Reply {\"action\":\"done\",\"text\":\"ok\"}" else "Ping. Reply ok"
        try {
            base.sendMessage(probePrompt)
        } catch (t: Throwable) {
            runCatching { base.close() }
            throw t
        }
        // Cached only after the probe succeeds. A base that failed its probe is closed above and
        // never stored.
        bases[key] = base
        // The token count and benchmark info are optional for the log: failures are logged as null
        // or empty.
        val ctxTokens = runCatching { base.tokenCount }.getOrNull()
        val b = runCatching { base.benchmarkInfo }.getOrNull()
        val perf = b?.let {
            " prefill=${it.lastPrefillTokenCount}tok@${"%.1f".format(it.lastPrefillTokensPerSecond)}/s" +
            " decode=${it.lastDecodeTokenCount}tok@${"%.1f".format(it.lastDecodeTokensPerSecond)}/s" +
            " ttft=${"%.2f".format(it.timeToFirstTokenInSecond)}s"
        } ?: ""
        ActionLog.add("timing llm base prefill: ${System.currentTimeMillis() - t0}ms ctxTokens=$ctxTokens$perf")
        return base
    }

    override suspend fun beginTask(system: String): Boolean =
        withContext(Dispatchers.Default) {
            mutex.withLock {
                idleJob?.cancel()
                closeTaskLocked()
                runCatching {
                    val e = engine ?: load().also { engine = it }
                    val cloned: Boolean
                    val conv = if (reuseOk) {
                        // Clone the warm base whose system prompt is already prefilled; on failure
                        // disable reuse and fall back to a fresh conversation.
                        val cloneResult = runCatching { baseFor(e, system, Config.LLM_MAX_OUTPUT_TOKENS).clone() }
                        cloned = cloneResult.isSuccess
                        // Reuse stays off for this instance from here on: prewarm returns early,
                        // and later tasks and calls create fresh conversations.
                        cloneResult.onFailure { t ->
                            if (t is CancellationException) throw t
                            reuseOk = false
                            ActionLog.add("LLM prefix reuse unavailable (${t.message}); using fresh task conversation")
                        }
                        cloneResult.getOrNull()
                            ?: e.createConversation(config(system, maxTokens = Config.LLM_MAX_OUTPUT_TOKENS))
                    } else {
                        cloned = false
                        e.createConversation(config(system, maxTokens = Config.LLM_MAX_OUTPUT_TOKENS))
                    }
                    task = conv; taskSystem = system; taskTurns = 0
                    // Clone copies the base's KV — already-counted tokens must not look like a
                    // reset to sendOn's continuation classifier.
                    prevTaskTokens = if (cloned) (runCatching { conv.tokenCount }.getOrNull() ?: 0) else 0
                    taskCloned = cloned
                    ActionLog.add("LLM task conversation opened (clone=$cloned)")
                    true
                }.getOrElse { t ->
                    if (t is CancellationException) throw t
                    ActionLog.add("LLM task conversation unavailable (${t.message}); using per-call generate")
                    closeTaskLocked()
                    false
                }
            }
        }

    override suspend fun taskSend(user: String): String = withContext(Dispatchers.Default) {
        mutex.withLock {
            idleJob?.cancel()
            // Throws IllegalStateException when no task conversation is open.
            val conv = task ?: error("taskSend without beginTask")
            val sys = taskSystem.orEmpty()
            // On GPU failure the engine is replaced, so the task history is gone. The caller must
            // catch LlmTaskRestart and resend a full prompt. With the CPU backend the error
            // propagates unchanged.
            runCatching { sendOn(conv, sys, user, if (taskCloned) "task-clone" else "task") }.getOrElse { t ->
                if (t is CancellationException) throw t
                if (!allowGpu) throw t
                ActionLog.add("LLM GPU inference failed (${t.message}), falling back to CPU")
                fallbackToCpuLocked()
                // The task history died with the GPU engine: open a fresh task conversation on the
                // new engine and signal the caller to resend a full prompt.
                val fresh = engine ?: load().also { engine = it }
                closeTaskLocked()
                task = fresh.createConversation(config(sys, maxTokens = Config.LLM_MAX_OUTPUT_TOKENS))
                taskSystem = sys; taskTurns = 0; prevTaskTokens = 0; taskCloned = false
                // The throw below skips the trailing also block, so the idle timer has to be
                // rearmed here.
                scheduleUnload()
                throw LlmTaskRestart("GPU fallback; resend a full prompt on a fresh conversation")
            }.also { scheduleUnload() }
        }
    }

    override suspend fun endTask() {
        mutex.withLock { closeTaskLocked() }
    }

    override fun shouldRefreshTask(): Boolean {
        if (task == null) return false
        // A task is refreshed after ten turns even while its context is still small.
        if (taskTurns >= Config.LLM_TURNS_BEFORE_REFRESH) return true
        // A null cap counts as unlimited, and the window is then clamped to 4096. Example: a cap
        // of 2048 gives a refresh threshold of 2048*4/5 = 1638 tokens, using integer division.
        val window = (Config.llmMaxNumTokens(ctx) ?: Int.MAX_VALUE).coerceAtMost(Config.LLM_CONTEXT_SOFT_LIMIT)
        return lastStats.ctxTokens >= window * 4 / 5    // 80% of the context window
    }

    private fun closeTaskLocked() {
        // Close errors are ignored, so the task state is always reset.
        runCatching { task?.close() }
        task = null
        taskSystem = null
        taskTurns = 0
        prevTaskTokens = 0
        taskCloned = false
    }

    /** Delegates to the streaming variant with a no-op callback. */
    override suspend fun generate(system: String, user: String, maxTokens: Int, reusePrefix: Boolean): String =
        generateStream(system, user, maxTokens, reusePrefix) {}

    /** One streaming completion ([onAccumulated] receives the accumulated text). reusePrefix=true:
     *  base+clone while reuse is available, otherwise a fresh conversation per call. */
    override suspend fun generateStream(system: String, user: String, maxTokens: Int, reusePrefix: Boolean, onAccumulated: suspend (String) -> Unit): String =
        withContext(Dispatchers.Default) {
        mutex.withLock {
            idleJob?.cancel()
            val tAcquired = System.currentTimeMillis()
            runCatching {
                val e = engine ?: load().also { engine = it }
                val tReady = System.currentTimeMillis()
                if (tReady - tAcquired > 5) ActionLog.add("timing llm engine-ready wait: ${tReady - tAcquired}ms")
                val canFast = reusePrefix && reuseOk
                timedSend(e, system, user, maxTokens, canFast, onAccumulated)
            }.getOrElse { t ->
                if (t is CancellationException) throw t
                // GPU inference failed: switch to CPU for the session and retry this turn once.
                if (!allowGpu) throw t
                ActionLog.add("LLM GPU inference failed (${t.message}), falling back to CPU")
                // allowGpu is false after this, so the load below goes straight to CPU. A failure
                // on the retry propagates to the caller.
                fallbackToCpuLocked()
                val e = load(); engine = e
                timedSend(e, system, user, maxTokens, reusePrefix && reuseOk, onAccumulated)
            }.also { scheduleUnload() }
        }
    }

    /** Release every engine/conversation and pin this session to CPU. */
    private fun fallbackToCpuLocked() {
        // Conversations are closed before the engine they were created from.
        closeTaskLocked(); closeBasesLocked()
        runCatching { engine?.close() }; engine = null
        allowGpu = false
    }

    private suspend fun timedSend(
        e: Engine, system: String, user: String, maxTokens: Int,
        reusePrefix: Boolean, onAccumulated: suspend (String) -> Unit,
    ): String {
        val setupStart = System.currentTimeMillis()
        var mode = "fresh"
        // With [oneBase], only JSON system prompts use the base+clone path.
        val conv = if (reusePrefix && (!oneBase || "JSON" in system)) {
            val reuse = runCatching { baseFor(e, system, maxTokens).clone().also { mode = "clone" } }
                .onFailure { t ->
                    if (t is CancellationException) throw t
                    // Later prewarm, beginTask and generateStream calls skip cloning once this is
                    // false.
                    reuseOk = false   // disabled for the rest of this instance
                    ActionLog.add("LLM prefix reuse unavailable (${t.message}); using fresh conversations")
                }.getOrNull()
            reuse ?: e.createConversation(config(system, maxTokens))
        } else e.createConversation(config(system, maxTokens))
        // One conversation per prompt; closed after the send.
        return conv.use { sendOn(it, system, user, mode, setupStart, onAccumulated) }
    }

    private suspend fun sendOn(
        c: Conversation, system: String, user: String, modePrefix: String,
        setupStart: Long = System.currentTimeMillis(),
        onAccumulated: (suspend (String) -> Unit)? = null,
    ): String {
        val t0 = System.currentTimeMillis()
        var firstTokenMs = -1L
        val sb = StringBuilder()
        // Collect the streamed reply; the caller sees the accumulated text as it generates.
        c.sendMessageAsync(user).collect { msg ->
            val chunk = msg.contents.filterIsInstance<Content.Text>().joinToString("") { it.text }
            // Recorded once, at the first non-empty chunk.
            if (chunk.isNotEmpty() && firstTokenMs < 0) firstTokenMs = System.currentTimeMillis() - t0
            if (chunk.isNotEmpty()) {
                sb.append(chunk)
                // Receives the whole text so far, not just the new chunk.
                onAccumulated?.invoke(sb.toString())
            }
        }
        val out = sb.toString()
        val genMs = System.currentTimeMillis() - t0
        val ctxTokens = runCatching { c.tokenCount }.getOrNull() ?: 0
        // Prefill time: the streamed first-token time when available; otherwise the engine's TTFT
        // if it is plausible (within gen + 200ms), else an estimate from prefill token rate.
        val bi = runCatching { c.benchmarkInfo }.getOrNull()
        // Example: 300 prefill tokens at 600 tok/s gives 500 ms. Rates at or below 1 tok/s give 0
        // instead of a huge value.
        val prefillMs = bi?.let { if (it.lastPrefillTokensPerSecond > 1.0)
            (it.lastPrefillTokenCount / it.lastPrefillTokensPerSecond * 1000).toLong() else 0L } ?: 0L
        var ttftMs = bi?.let { (it.timeToFirstTokenInSecond * 1000).toLong() } ?: 0L
        if (firstTokenMs >= 0) ttftMs = firstTokenMs
        else if (ttftMs !in 1..(genMs + 200)) ttftMs = prefillMs
        // Example: gen 1500 ms and ttft 400 ms gives decode 1100 ms. A ttft of 0 or one not below
        // gen gives 0.
        val decodeMs = if (ttftMs in 1..<genMs) genMs - ttftMs else 0L
        val prefillTok = bi?.lastPrefillTokenCount ?: 0
        // KV reuse is inferred from prefill size: task conversations carry a growing prefix, so a
        // prefill under 60% of the previous context size suggests the prefix was reused.
        val isTaskConv = modePrefix.startsWith("task")
        // Incremented before classification, so the first task turn is 1 and hits the first-turn
        // branch.
        if (isTaskConv) taskTurns++
        val kvReuse = if (!isTaskConv) when (modePrefix) { "clone" -> "cloned"; else -> "n/a" }
        else when { taskTurns <= 1 -> if (taskCloned) "cloned-turn1" else "first-turn"
            // Example: with prevTaskTokens 1000, a prefill under 600 tokens is "likely" reuse.
            // When prevTaskTokens is 0 the threshold truncates to 0, so this branch cannot match.
            prefillTok > 0 && prefillTok < (prevTaskTokens.coerceAtLeast(1) * 0.6).toInt() -> "likely"
            prefillTok > 0 && prevTaskTokens > 0 && prefillTok >= prevTaskTokens -> "no"
            else -> "uncertain" }
        // Updated only after kvReuse is computed, so the comparison above uses the previous turn's
        // context size.
        if (isTaskConv) prevTaskTokens = ctxTokens
        val modeLabel = if (isTaskConv) "task-turn$taskTurns" else modePrefix
        lastStats = LlmStats(ttftMs, decodeMs, prefillTok, bi?.lastDecodeTokenCount ?: 0, t0 - setupStart, ctxTokens, modeLabel)
        // When the system prompt is already in the KV cache, only the user text counts as new
        // input.
        val inChars = if (modePrefix == "clone" || (isTaskConv && (taskTurns > 1 || taskCloned))) user.length else system.length + user.length
        val ttftInfo = if (firstTokenMs >= 0) " streamTtft=${firstTokenMs}ms" else ""
        val perf = bi?.let {
            " prefill=${it.lastPrefillTokenCount}tok@${"%.0f".format(it.lastPrefillTokensPerSecond)}/s" +
            " decode=${it.lastDecodeTokenCount}tok@${"%.1f".format(it.lastDecodeTokensPerSecond)}/s" +
            " prefillMs=$ttftMs decodeMs=$decodeMs kvReuse=$kvReuse"
        } ?: " prefillMs=$ttftMs decodeMs=$decodeMs kvReuse=$kvReuse"
        ActionLog.add("timing llm[$modeLabel]: setup=${t0 - setupStart}ms gen=${genMs}ms$ttftInfo in=${inChars}ch out=${out.length}ch ctxTokens=$ctxTokens$perf")
        ActionLog.add("llm out: ${out.replace('\n', ' ').take(160)}")
        return out
    }

    private fun load(): Engine {
        // Enable benchmark info so the timing stats are populated.
        runCatching { ExperimentalFlags.enableBenchmark = true }
        val model = Config.llmFile(ctx)
        // Throws IllegalStateException before any engine is created.
        check(model.exists()) { "LLM model not found at ${model.path}" }
        // Try GPU first when allowed; any failure → CPU below.
        if (allowGpu) runCatching { initEngine(model.path, Backend.GPU(), "GPU") }
            .onFailure {
                if (it is CancellationException) throw it
                // Turn GPU off for the session so later loads skip the failing attempt.
                ActionLog.add("LLM GPU load failed (${it.message}), falling back to CPU")
                // Later loads in this session go straight to CPU.
                allowGpu = false
            }.onSuccess { return it }
        val threads = Config.llmThreads(ctx)
        // A thread count of 0 or less leaves the choice to the library default.
        val cpu = if (threads > 0) Backend.CPU(threads) else Backend.CPU()
        return initEngine(model.path, cpu, "CPU x${if (threads > 0) threads else "default"}")
    }

    private fun initEngine(modelPath: String, backend: Backend, label: String): Engine {
        val t = System.currentTimeMillis()
        val cap = Config.llmMaxNumTokens(ctx)
        val e = Engine(EngineConfig(modelPath, backend, maxNumTokens = cap, cacheDir = ctx.cacheDir.path))
        // If initialization fails, close whatever was created, then let the exception propagate.
        try { e.initialize() } catch (t2: Throwable) { runCatching { e.close() }; throw t2 }
        ActionLog.add("LLM loaded in ${System.currentTimeMillis() - t} ms ($label${cap?.let { ", maxNumTokens=$it" } ?: ""})")
        return e
    }

    /**
     * Takes the mutex, so an idle unload waits for any call in progress. Each call cancels the
     * pending timer on entry.
     */
    override suspend fun unload() = mutex.withLock {
        closeTaskLocked()
        closeBasesLocked()
        val wasLoaded = engine != null
        runCatching { engine?.close() }; engine = null
        if (wasLoaded) ActionLog.add("LLM unloaded")
    }

    companion object {
        /**
         * A heuristic based on the Build fingerprint, product, model and hardware strings.
         */
        fun isEmulator(): Boolean =
            Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator") ||
                Build.PRODUCT.contains("sdk") || Build.MODEL.contains("sdk") ||
                Build.MODEL.contains("gphone") || Build.HARDWARE.contains("ranchu") ||
                Build.HARDWARE.contains("goldfish")
    }
}
