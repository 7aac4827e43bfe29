package com.dranotra.setup

import android.content.Context
import android.content.SharedPreferences
import android.os.StatFs
import com.dranotra.Config
import java.io.File

/**
 * The on-device model files the app needs: downloaded AFTER the APK is
 * installed. They are deliberately NOT in the APK (keeps the install small).
 *
 *  - LLM  : LiteRT-LM Qwen2.5-1.5B, q8, 4096-ctx  (~1.58 GB)  — required
 *  - Vosk : standard English ASR (zip, ~41 MB)    — required
 *  - Embedder : USE universal sentence encoder (~6 MB) — optional
 *
 * Sizes + sha256 are pinned per model.
 */
object ModelFiles {

    /**
     * FILE is stored as a single file; ZIP_DIR arrives as an archive and ends up as an extracted
     * directory.
     */
    enum class Kind { FILE, ZIP_DIR }

    data class Spec(
        val id: String,
        val label: String,
        val url: String,
        val size: Long,            // exact expected byte count
        val sha256: String,        // integrity pin
        val kind: Kind,
        val required: Boolean,     // true → app can't run without it
        // Extra scratch the install needs ON TOP of this file (free-space
        // pre-check accounting). Vosk's zip is unpacked beside it, so it needs
        // room for the zip + the expanded folder at once.
        val extraBytes: Long = 0,
    ) {
        /** Final on-disk location after install (file, or extracted dir). */
        fun target(ctx: Context): File = when (id) {
            "llm"      -> Config.llmFile(ctx)
            "vosk"     -> Config.voskDir(ctx)
            else       -> Config.embedderFile(ctx)
        }

        /** Where the archive is staged while downloading/verifying. */
        fun part(ctx: Context): File = File(Config.modelsDir(ctx), "$id.download.part")

        /**
         * Presence only means existing and non-empty; size and sha256 are not rechecked here.
         */
        fun present(ctx: Context): Boolean {
            val t = target(ctx)
            return when (kind) {
                Kind.FILE    -> t.isFile && t.length() > 0L
                // list() gives null when the directory cannot be read, which counts as absent.
                Kind.ZIP_DIR -> t.isDirectory && (t.list()?.isNotEmpty() == true)
            }
        }

        /** Bytes accounted for: the final file, or whatever is staged in the .part. */
        fun downloadedBytes(ctx: Context): Long =
            if (present(ctx)) size else part(ctx).length().coerceAtMost(size)
    }

    /**
     * size must match the exact byte count; it caps progress and drives the free-space estimate.
     */
    val LLM = Spec(
        id = "llm", label = "Language model (Qwen2.5 1.5B)",
        url = "https://huggingface.co/litert-community/Qwen2.5-1.5B-Instruct/resolve/" +
            "60257f9f1d00ca1f24cc5ce3b829b4139be1ca2b/Qwen2.5-1.5B-Instruct_multi-prefill-seq_q8_ekv4096.litertlm",
        size = 1_597_922_856L,
        sha256 = "c4a9b7289365ab80fe599b844b77ad253eb3c53fb0e5d963d699146a6f01255e",
        kind = Kind.FILE, required = true,
    )

    /**
     * extraBytes only affects the free-space estimate: with nothing staged, this model needs
     * 41,205,931 + 71,000,000 = 112,205,931 bytes.
     */
    val VOSK = Spec(
        id = "vosk", label = "Speech model (Vosk English)",
        url = "https://alphacephei.com/vosk/models/vosk-model-small-en-us-0.15.zip",
        size = 41_205_931L,
        sha256 = "30f26242c4eb449f948e42cb302dd7a686cb29a3423a8367f99ff41780942498",
        kind = Kind.ZIP_DIR, required = true,
        // Unzipped beside the archive: zip + expanded folder (~71 MB) exist at once.
        extraBytes = 71_000_000L,
    )

    /** Optional — not required for the app to run. */
    val EMBEDDER = Spec(
        id = "embedder", label = "Memory search model",
        url = "https://storage.googleapis.com/mediapipe-models/text_embedder/" +
            "universal_sentence_encoder/float32/1/universal_sentence_encoder.tflite",
        size = 6_120_274L,
        sha256 = "89ad3c74175dd8caa398cc22b657296d94302d20c525c12b58b29420f7249749",
        kind = Kind.FILE, required = false,
    )

    /**
     * This order is the order in which missing() lists models.
     */
    val ALL: List<Spec> = listOf(LLM, VOSK, EMBEDDER)

    /** Models not fully on disk yet. */
    fun missing(ctx: Context): List<Spec> = ALL.filterNot { it.present(ctx) }

    /**
     * Only required models gate the app; a missing embedder alone gives false.
     */
    fun requiredMissing(ctx: Context): Boolean = ALL.any { it.required && !it.present(ctx) }

    /**
     * 1,597,922,856 + 41,205,931 + 6,120,274 = 1,645,249,061 bytes. Present models count at full
     * size in doneBytes, so doneBytes / totalBytes never passes 1.
     */
    fun totalBytes(): Long = ALL.sumOf { it.size }
    fun doneBytes(ctx: Context): Long = ALL.sumOf { it.downloadedBytes(ctx) }

    /** Bytes the download itself needs free: the models still to come, each counted
     *  once it has been unpacked (zip + expanded folder exist at the same time),
     *  plus headroom. */
    fun bytesNeeded(ctx: Context): Long =
        missing(ctx).sumOf { it.size - it.part(ctx).length().coerceAtMost(it.size) + it.extraBytes } +
            200_000_000L

    /** Usable space on the models volume (0 if it cannot be read). */
    fun freeBytes(ctx: Context): Long =
        runCatching { StatFs(Config.modelsDir(ctx).path).availableBytes }.getOrDefault(0L)

    // --- persisted selections -------------------------------------------------

    private fun sp(ctx: Context): SharedPreferences = ctx.getSharedPreferences("models", Context.MODE_PRIVATE)

    /** Allow downloading on mobile data (default: off). */
    fun allowMobile(ctx: Context) = sp(ctx).getBoolean("allow_mobile", false)
    /**
     * apply() writes to disk in the background; the new value reads back at once.
     */
    fun setAllowMobile(ctx: Context, v: Boolean) =
        sp(ctx).edit().putBoolean("allow_mobile", v).apply()

    /** User chose "skip" on the gate. */
    fun skipped(ctx: Context) = sp(ctx).getBoolean("skipped", false)
    fun setSkipped(ctx: Context, v: Boolean) =
        sp(ctx).edit().putBoolean("skipped", v).apply()
}
