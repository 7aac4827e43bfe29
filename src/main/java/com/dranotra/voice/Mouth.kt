package com.dranotra.voice

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/** Text-to-speech with completion awaiting + a soft confirmation beep. */
class Mouth(ctx: Context) {
    private val ready = CompletableDeferred<Boolean>()
    private val pending = ConcurrentHashMap<String, CompletableDeferred<Unit>>()
    /**
     * If the constructor throws, tone stays null and beep does nothing.
     */
    private val tone = try { ToneGenerator(AudioManager.STREAM_NOTIFICATION, 70) } catch (e: Throwable) { null }

    private val tts: TextToSpeech =
        TextToSpeech(ctx.applicationContext) { status -> ready.complete(status == TextToSpeech.SUCCESS) }.also { tts ->
            tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(id: String?) {}
                // Done, error and stop (a flushed utterance) remove the id before completing it, so
                // awaitAll's loop ends once the map is empty.
                override fun onDone(id: String?) { id?.let { pending.remove(it)?.complete(Unit) } }
                override fun onStop(id: String?, interrupted: Boolean) = onDone(id)
                @Deprecated("Deprecated in Java")
                override fun onError(id: String?) { id?.let { pending.remove(it)?.complete(Unit) } }
            })
        }

    /** Speak and suspend until the utterance finishes. */
    suspend fun speak(text: String) {
        if (text.isBlank()) return
        // A false result means the engine failed to start, so speech is skipped.
        if (!ready.await()) return
        tts.setLanguage(Locale.US)
        val id = System.nanoTime().toString()
        val d = CompletableDeferred<Unit>()
        pending[id] = d
        @Suppress("DEPRECATION")
        tts.speak(text.take(600), TextToSpeech.QUEUE_FLUSH, null, id)
        withTimeoutOrNull(60_000) { d.await() }
    }

    /**
     * Queue a sentence and return immediately without waiting for it to be spoken.
     * `flush` resets the queue first.
     */
    suspend fun enqueue(text: String, flush: Boolean) {
        val clean = text.trim().take(600)
        if (clean.isEmpty()) return
        if (!ready.await()) return
        tts.setLanguage(Locale.US)
        val id = System.nanoTime().toString()
        // This entry exists only so awaitAll can wait on it; the progress listener removes it.
        pending[id] = CompletableDeferred()
        @Suppress("DEPRECATION")
        tts.speak(clean, if (flush) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD, null, id)
    }

    /** Wait for everything queued so far to finish speaking. */
    suspend fun awaitAll() {
        while (pending.isNotEmpty()) {
            val snapshot = pending.values.toList()
            // new utterances may be queued while waiting; re-snapshot until empty
            if (snapshot.isEmpty()) return
            // A 60-second timeout yields null and ends the loop, so a missing callback cannot
            // block the caller forever.
            withTimeoutOrNull(60_000) { snapshot.forEach { it.await() } } ?: break
        }
        if (pending.isEmpty()) return
        // After a timeout, unfinished entries are dropped so later calls do not wait on them
        // again.
        pending.clear()
    }

    /** Short beep tone. */
    fun beep() { tone?.startTone(ToneGenerator.TONE_PROP_BEEP, 120) }

    fun shutdown() { tts.shutdown(); tone?.release() }
}
