/*
 * Stand-in for the LiteRT-LM engine (com.google.ai.edge.litertlm), whose JNI libraries are built
 * for Android only and whose model is a 1.6 GB download. It keeps the members LiteRtLlm calls.
 * Its "model file" is text: lines `PATTERN => REPLY` (`#` starts a comment). For each message the
 * first PATTERN (a case-insensitive regex) found in the system instruction + "\n" + the message
 * wins; REPLY may use $1..$9 for the pattern's groups; no match gives an empty reply. Replies are
 * streamed a word at a time.
 */
package com.google.ai.edge.litertlm

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import java.io.File

sealed class Backend {
    class CPU(val numOfThreads: Int? = null) : Backend()
    class GPU : Backend()
}

class EngineConfig(
    val modelPath: String,
    val backend: Backend,
    val maxNumTokens: Int? = null,
    val cacheDir: String? = null,
)

class SamplerConfig(val topK: Int, val topP: Double, val temperature: Double)

class ConversationConfig(
    val systemInstruction: Contents? = null,
    val samplerConfig: SamplerConfig? = null,
    val maxNumTokens: Int? = null,
)

sealed class Content {
    data class Text(val text: String) : Content()
}

class Contents(val contents: List<Content>) {
    companion object {
        fun of(text: String) = Contents(listOf(Content.Text(text)))
    }
}

class Message(val contents: List<Content>)

object ExperimentalFlags {
    var enableBenchmark = false
}

class BenchmarkInfo(
    val lastPrefillTokenCount: Int,
    val lastDecodeTokenCount: Int,
    val lastPrefillTokensPerSecond: Double,
    val lastDecodeTokensPerSecond: Double,
    val timeToFirstTokenInSecond: Double,
)

class Engine(private val config: EngineConfig) : AutoCloseable {
    private var rules: List<Pair<Regex, String>>? = null

    /** Reads the model file; a missing or unreadable file throws. */
    fun initialize() {
        val file = File(config.modelPath)
        if (!file.isFile) throw IllegalStateException("model file not found: ${config.modelPath}")
        rules = file.readLines().map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") && " => " in it }
            .map { Regex(it.substringBefore(" => "), RegexOption.IGNORE_CASE) to it.substringAfter(" => ") }
    }

    fun createConversation(config: ConversationConfig): Conversation {
        val system = config.systemInstruction?.contents?.filterIsInstance<Content.Text>()
            ?.joinToString("") { it.text }.orEmpty()
        return Conversation(this, system, ArrayList())
    }

    internal fun reply(system: String, message: String): String {
        val rules = checkNotNull(rules) { "engine not initialized" }
        for ((pattern, reply) in rules) {
            val m = pattern.find(system + "\n" + message) ?: continue
            return Regex("\\$(\\d)").replace(reply) { g ->
                m.groupValues.getOrNull(g.groupValues[1].toInt()).orEmpty()
            }
        }
        return ""
    }

    override fun close() { rules = null }
}

class Conversation internal constructor(
    private val engine: Engine,
    private val system: String,
    private val turns: MutableList<String>,
) : AutoCloseable {
    var isAlive = true
        private set
    private var last: BenchmarkInfo? = null

    /** Words of the system instruction and of every turn so far. */
    val tokenCount: Int get() = words(system) + turns.sumOf { words(it) }
    val benchmarkInfo: BenchmarkInfo get() = checkNotNull(last) { "no turn yet" }

    fun sendMessage(text: String): Message =
        Message(listOf(Content.Text(turn(text) { })))

    fun sendMessageAsync(text: String): Flow<Message> = flow {
        val pieces = ArrayList<String>()
        turn(text) { pieces += it }
        for (p in pieces) emit(Message(listOf(Content.Text(p))))
    }

    fun clone(): Conversation {
        check(isAlive) { "conversation closed" }
        return Conversation(engine, system, ArrayList(turns))
    }

    override fun close() { isAlive = false }

    private fun turn(text: String, onWord: (String) -> Unit): String {
        check(isAlive) { "conversation closed" }
        val t0 = System.nanoTime()
        val reply = engine.reply(system, text)
        val t1 = System.nanoTime()
        Regex("\\s*\\S+\\s*").findAll(reply).forEach { onWord(it.value) }
        val t2 = System.nanoTime()
        turns += text; turns += reply
        val prefill = words(text) + if (turns.size == 2) words(system) else 0
        fun rate(n: Int, ns: Long) = n / (ns.coerceAtLeast(1) / 1e9)
        last = BenchmarkInfo(prefill, words(reply), rate(prefill, t1 - t0), rate(words(reply), t2 - t1), (t1 - t0) / 1e9)
        return reply
    }

    private fun words(s: String) = s.split(Regex("\\s+")).count { it.isNotEmpty() }
}

enum class SpeculativeDecodingMode
