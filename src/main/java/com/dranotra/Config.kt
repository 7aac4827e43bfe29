package com.dranotra

import android.content.Context
import java.io.File

/**
 * Tunables + security filters.
 */
object Config {
    // App name from resources.
    fun appName(): String = Graph.app.getString(R.string.app_name)

    /** Models live on the device under the app's external files dir. */
    fun modelsDir(ctx: Context): File = File(ctx.getExternalFilesDir(null), "models").also { it.mkdirs() }
    /**
     * Each call goes through modelsDir, which creates the models directory if it is missing.
     */
    fun voskDir(ctx: Context): File = File(modelsDir(ctx), VOSK_DIR)
    fun llmFile(ctx: Context): File = File(modelsDir(ctx), LLM_FILE)
    fun embedderFile(ctx: Context): File = File(modelsDir(ctx), EMBEDDER_FILE)

    /** CPU thread count: <models>/llm_threads.txt if present and numeric, else [LLM_CPU_THREADS]. */
    fun llmThreads(ctx: Context): Int =
        runCatching {
            // Any failure, such as a missing, empty or non-numeric file, falls back to
            // LLM_CPU_THREADS; a file holding " 6\n" gives 6. The value is not range-checked.
            File(modelsDir(ctx), "llm_threads.txt").takeIf { it.exists() }?.readText()?.trim()?.toInt()
        }.getOrNull() ?: LLM_CPU_THREADS

    /** Token budget: <models>/llm_maxtokens.txt if present and numeric, else [LLM_MAX_NUM_TOKENS]. */
    fun llmMaxNumTokens(ctx: Context): Int? =
        runCatching {
            // Same fallback as llmThreads. With the null default, the result is null when the file
            // is absent or unparsable.
            File(modelsDir(ctx), "llm_maxtokens.txt").takeIf { it.exists() }?.readText()?.trim()?.toInt()
        }.getOrNull() ?: LLM_MAX_NUM_TOKENS

    // LLM
    const val LLM_MAX_OUTPUT_TOKENS = 128
    const val LLM_ANSWER_MAX_TOKENS = 64
    /**
     * This nullable default is why llmMaxNumTokens returns Int? instead of Int.
     */
    val LLM_MAX_NUM_TOKENS: Int? = null      // null = use the model bundle's own budget
    const val LLM_USE_GPU = false
    const val LLM_ONE_BASE = false

    // Speed flags — resolved as override-file → default:
    //   LLM_CPU_THREADS    ← <models>/llm_threads.txt
    //   LLM_MAX_NUM_TOKENS ← <models>/llm_maxtokens.txt
    const val LLM_CPU_THREADS = 4

    const val LLM_PREFIX_REUSE = true
    /** Warm the cache when the chat screen opens. */
    const val LLM_PREWARM_ON_OPEN = true
    /** Background engine prewarm on wake. */
    const val LLM_PREWARM_ENGINE_ON_WAKE = false
    /** Delay before prewarming after wake. */
    const val LLM_PREWARM_DELAY_MS = 500L
    /** Number of turns before a conversation refresh. */
    const val LLM_TURNS_BEFORE_REFRESH = 10

    /** LLM conversation-refresh soft limit. */
    const val LLM_CONTEXT_SOFT_LIMIT = 4096
    /** While a model is active, release/reload it after this much inactivity. */
    const val LLM_IDLE_UNLOAD_MS = 90_000L
    /** Debounce between adjacent input/scroll AccessibilityEvents before re-reading the screen. */
    const val SCREEN_DEBOUNCE_MS = 1500L

    // Agent loop
    const val MAX_STEPS = 12
    const val HISTORY_KEEP_STEPS = 3         // how many past ReAct steps to include in each prompt
    /**
     * Per-step history, screen elements and memories are capped first (for example 25 elements ×
     * 50 chars and 3 memories × 240 chars), which helps the assembled prompt fit this cap.
     */
    const val MAX_PROMPT_CHARS = 3600        // hard cap on assembled prompt (system+history+ctx+task)
    const val SCREEN_ELEMENTS_IN_PROMPT = 25
    const val ELEMENT_TEXT_CHARS = 50       // per-screen-element text cap in the prompt
    const val MEMORIES_IN_PROMPT = 3
    const val MEMORY_CHARS_IN_PROMPT = 240   // per-memory text cap in the prompt (full text stays in the store)
    const val VOSK_DIR = "vosk"             // path accessed via Config.voskDir(ctx)
    const val LLM_FILE = "llm.litertlm"
    const val EMBEDDER_FILE = "embedder.tflite"
    const val CHUNK_CHARS = 600
    /** Floor for what counts as a real content chunk. */
    const val MIN_CHUNK_CHARS = 24
    const val SAMPLE_RATE = 16000
    const val WAKE_PHRASE = "hey computer"
    /**
     * 12 seconds.
     */
    const val LISTEN_TIMEOUT_MS = 12000L
    const val WATCH_TIMEOUT_MS = 300_000L    // screen watch timeout (5 min)
    const val WATCH_MAX_STEPS = 40

    // ── Device-action waits ──────────────────────────────────────────────────
    /**
     * After an action that likely changed the foreground app, wait up to this long for the new UI
     * to settle before observing.
     */
    const val SETTLE_CAP_MS = 1500L
    /** Settle fast-path: a screen whose node count hasn't changed for this long is settled. */
    const val SETTLE_QUIET_MS = 300L
    /** At most this many OCR bitmaps (image attachments) are processed per ingestion run. */
    const val MAX_OCR_PER_RUN = 300
    /** PDF pages read per document during ingestion. */
    const val MAX_PDF_PAGES = 150
    const val OCR_IMAGES = true              // include image attachments in content ingestion
    /** Largest plain-text file read during ingestion. */
    const val MAX_TEXT_FILE_BYTES = 2_000_000L
    /** File extensions ingested as plain text. */
    val TEXT_EXTENSIONS = setOf("txt", "md", "csv", "json", "xml", "html", "htm", "log", "vcf", "ics")
    /** File extensions treated as images (OCR'd). */
    val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "webp")

    // ── Security: denylist — blocks where/what the agent can ACT ────────
    // Password managers, authenticators, wallets, payment apps, secure folders.
    val EXCLUDED_PACKAGES = setOf(
        "com.google.android.apps.authenticator2", "com.authy.authy", "com.azure.authenticator",
        "com.x8bit.bitwarden", "com.agilebits.onepassword", "com.lastpass.lpandroid",
        "keepass2android.keepass2android", "com.kunzisoft.keepass.free",
        "com.google.android.apps.walletnfcrel", "com.paypal.android.p2pmobile",
        "com.venmo", "com.squareup.cash", "com.samsung.android.samsungpass",
        "com.samsung.android.samsungpassautofill", "com.samsung.android.spay",
        "com.samsung.knox.securefolder",
    )
    /** Package/label keywords that also mark an app as sensitive. */
    val EXCLUDED_KEYWORDS = listOf("bank", "wallet", "authenticator", "password", "keepass", "crypto", "broker")

    // ── Screen observation ──────────────────────
    /** Packages whose screens are skipped during screen capture. */
    val SKIP_SCREEN_PACKAGES = setOf(
        "com.android.systemui", "com.sec.android.app.launcher",          // launchers/chrome
        "com.samsung.android.honeyboard", "com.google.android.inputmethod.latin", // keyboards
        "com.opitulus.app", "com.dranotra.s23", "com.dranotra.s24fe",
    )
    /** Screen captures are kept this many days. */
    const val SCREEN_RETENTION_DAYS = 180L
}
