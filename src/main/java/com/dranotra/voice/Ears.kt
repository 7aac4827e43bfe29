package com.dranotra.voice

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.SystemClock
import com.dranotra.Config
import java.io.IOException
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.vosk.Model
import org.vosk.Recognizer

/**
 * On-device listening with Vosk.
 *
 * - [awaitWake] uses a grammar limited to the wake phrase and [unk].
 * - [listen] does open (or grammar-limited) command recognition.
 *
 * Both stream 16 kHz audio from the microphone and feed it to Vosk.
 */
class Ears(private val ctx: Context) {

    private var model: Model? = null
    /**
     * Must match the rate that withMic records at, or Vosk decodes at the wrong rate.
     */
    private val sampleRate = Config.SAMPLE_RATE.toFloat()

    /**
     * Synchronized so concurrent callers load the model once and share it.
     */
    @Synchronized
    @Throws(IOException::class)
    private fun model(): Model {
        model?.let { return it }
        val dir = Config.voskDir(ctx)
        check(dir.isDirectory) { "Vosk model folder not found at ${dir.path}" }
        return Model(dir.path).also { model = it }
    }

    /** Block (on IO) until "hey computer" is heard. */
    suspend fun awaitWake() {
        withContext(Dispatchers.IO) {
            Recognizer(model(), sampleRate, "[\"${Config.WAKE_PHRASE}\", \"[unk]\"]").use { rec ->
                withMic { read ->
                    val buf = ShortArray(1600)
                    while (isActive) {
                        val n = read(buf)
                        // A read can return zero or a negative error code; such chunks are
                        // skipped.
                        if (n <= 0) continue
                        // Partial results are checked too, so the wake phrase triggers before Vosk
                        // closes the utterance.
                        val text = if (rec.acceptWaveForm(buf, n)) JSONObject(rec.getResult()).optString("text")
                                   else JSONObject(rec.getPartialResult()).optString("partial")
                        if (text.contains(Config.WAKE_PHRASE)) break
                    }
                }
            }
            // If cancellation ended the loop, this throws instead of returning as if the wake
            // phrase was heard.
            ensureActive()
        }
    }

    /** Record and return the transcribed command. Stops at the first non-empty final result or after [timeoutMs]. */
    suspend fun listen(timeoutMs: Long = Config.LISTEN_TIMEOUT_MS, grammar: String? = null): String = withContext(Dispatchers.IO) {
        val recognizer = if (grammar != null) Recognizer(model(), sampleRate, grammar) else Recognizer(model(), sampleRate)
        recognizer.use { rec ->
            withMic { read ->
                val buf = ShortArray(1600)
                val deadline = SystemClock.elapsedRealtime() + timeoutMs
                var finalText = ""
                while (isActive && SystemClock.elapsedRealtime() < deadline) {
                    val n = read(buf)
                    if (n <= 0) continue
                    if (rec.acceptWaveForm(buf, n)) {
                        finalText = clean(JSONObject(rec.getResult()).optString("text"))
                        if (finalText.isNotEmpty()) break
                    }
                }
                // With no non-empty final before the deadline, getFinalResult flushes the audio
                // still buffered.
                if (finalText.isEmpty()) finalText = clean(JSONObject(rec.getFinalResult()).optString("text"))
                finalText
            }
        }
    }

    /**
     * Grammar recognizers emit "[unk]" for words outside the grammar.
     */
    private fun clean(s: String) = s.replace("[unk]", "").trim()

    /**
     * Open the mic ([MediaRecorder.AudioSource.VOICE_RECOGNITION], 16 kHz mono PCM) and pass a reader to [block].
     * The recorder is stopped and released afterwards.
     */
    private inline fun <T> withMic(block: (read: (ShortArray) -> Int) -> T): T {
        val minBuf = AudioRecord.getMinBufferSize(Config.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        @Suppress("MissingPermission")
        val rec = AudioRecord(
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            Config.SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            max(minBuf, 8000),
        )
        return try {
            rec.startRecording()
            block { buf -> rec.read(buf, 0, buf.size) }
        } finally {
            // stop can throw if recording never started; release must still run.
            runCatching { rec.stop() }
            rec.release()
        }
    }
}
