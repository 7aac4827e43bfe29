package com.dranotra.agent

import com.dranotra.util.ActionLog

import kotlin.jvm.internal.Ref

// Called with the accumulated streamed text during the general answer; speaks each finished sentence.
class GeneralAnswerRaw(private val spokenEnd: Ref.IntRef, private val firstSpoken: Ref.BooleanRef, private val t0: Long, private val io: AgentIO) : suspend (String) -> Unit {
    override suspend fun invoke(accumulated: String) {
        // Stay silent while the answer looks like a JSON object or a code fence.
        val lstripped = accumulated.trimStart()
        if (lstripped.startsWith("{") || lstripped.startsWith("```")) return
        // Scan only the tail after the last emitted sentence.
        val tail = accumulated.substring(spokenEnd.element)
        val m = Agent.SENTENCE_END.find(tail)
        // The terminator must sit at index 11 or later of the tail, so short fragments like "Hi."
        // wait for more text.
        if (m != null && m.range.first + 1 >= 12) {
            // This is an absolute, exclusive end: spokenEnd 20 plus a match ending at tail index
            // 14 gives 35.
            val chunkEnd = spokenEnd.element + m.range.last + 1
            val chunk = accumulated.substring(spokenEnd.element, chunkEnd).trim()
            if (chunk.isNotEmpty()) {
                if (!firstSpoken.element) ActionLog.add("timing tts-first-sentence: ${System.currentTimeMillis() - t0}ms")
                val isFirst = !firstSpoken.element
                io.onSpeakChunk(chunk, isFirst)
                firstSpoken.element = true
                spokenEnd.element = chunkEnd
            }
        }
    }
}
