/*
 * Shows a setup screen where the user starts, pauses and resumes the model download and watches
 * its progress. onCreate builds the whole view tree in code. onResume starts a loop that calls
 * refresh every 500 ms, and onPause stops it, so the screen polls only while it is visible.
 * refresh reads the latest WorkInfo of the unique work and the state of the files on disk off the
 * main thread, then rewrites every label and the running flag. onAction and the mobile-data
 * checkbox use that flag to choose between cancelling and starting the work, so they can act on
 * state up to one poll old.
 */
package com.dranotra.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.dranotra.R
import com.dranotra.setup.ModelDownloadWorker
import com.dranotra.setup.ModelFiles
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * First-run model download screen.
 *
 * Lists the runtime models, which are downloaded from their original public sources
 * (Hugging Face / alphacephei.com / Google). The download itself runs in ModelDownloadWorker
 * under the "model-download" unique work; this screen only starts, cancels and observes it.
 */
class ModelSetupActivity : Activity() {

    /**
     * MainScope runs on the main dispatcher, so the polling loop can touch views directly. onPause
     * cancels only its children, while onDestroy cancels the scope itself.
     */
    private val scope: CoroutineScope = MainScope()
    private lateinit var state: TextView
    private lateinit var files: TextView
    private lateinit var bar: ProgressBar
    private lateinit var amount: TextView
    private lateinit var action: Button
    private lateinit var mobile: CheckBox
    private lateinit var done: Button
    private lateinit var space: TextView
    /**
     * Set by refresh when the last work is RUNNING, ENQUEUED or BLOCKED. It stays false until the
     * first poll finishes, so a tap before then is handled as a start.
     */
    private var running = false
    /**
     * WorkInfo from the most recent poll, or null when no work exists or the query threw.
     */
    private var lastInfo: WorkInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Converts 16 dp to pixels; for example, density 2.75 gives 44 px, and dp / 3 (14 px) is
        // the small gap under each block.
        val dp = (16 * resources.displayMetrics.density).toInt()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp, dp * 2, dp, dp)
            fitsSystemWindows = true
        }
        root.addView(TextView(this).apply {
            textSize = 22f
            text = "Download the AI models"
            setTypeface(null, Typeface.BOLD)
            setPadding(0, dp / 3, 0, dp / 3)
        })
        root.addView(TextView(this).apply {
            textSize = 14f
            text = "${getString(R.string.app_name)} runs entirely on this phone. It needs about " +
                "${ModelDownloadWorker.gb(ModelFiles.totalBytes())} of model files, downloaded " +
                "once from their original public sources (Hugging Face, alphacephei.com and " +
                "Google). After that it works offline, and nothing you say or do is uploaded."
            setPadding(0, dp / 3, 0, dp / 3)
        })
        files = TextView(this).apply {
            textSize = 13f
            setPadding(0, dp / 3, 0, dp / 3)
            typeface = Typeface.MONOSPACE
        }
        root.addView(files)
        // A max of 1000 gives tenth-of-a-percent steps; refresh scales downloaded bytes into
        // 0..1000.
        bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 1000 }
        root.addView(bar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT))
        amount = TextView(this).apply { textSize = 13f; setPadding(0, dp / 3, 0, dp / 3) }
        root.addView(amount)
        state = TextView(this).apply {
            textSize = 14f
            setTypeface(null, Typeface.BOLD)
            setPadding(0, dp / 3, 0, dp / 3)
        }
        root.addView(state)
        space = TextView(this).apply { textSize = 12f; setPadding(0, dp / 3, 0, dp / 3) }
        root.addView(space)
        mobile = CheckBox(this).apply {
            text = "Also use mobile data (the download is about 1.65 GB; Wi-Fi only by default)"
            // Starts from the stored preference. Toggling the box saves the new value and calls
            // ModelDownloadWorker.start again only while running is true.
            isChecked = ModelFiles.allowMobile(this@ModelSetupActivity)
            setOnCheckedChangeListener { _, c ->
                ModelFiles.setAllowMobile(this@ModelSetupActivity, c)
                if (running) ModelDownloadWorker.start(this@ModelSetupActivity)
            }
        }
        root.addView(mobile)
        action = Button(this).apply {
            isAllCaps = false
            setOnClickListener { onAction() }
        }
        root.addView(action, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT))
        done = Button(this).apply {
            isAllCaps = false
            setOnClickListener { finishSetup() }
        }
        root.addView(done, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT))
        setContentView(ScrollView(this).apply { addView(root) })
    }

    override fun onResume() {
        super.onResume()
        // Poll the worker state every half second while the screen is visible.
        scope.launch {
            while (isActive) {
                refresh()
                delay(500)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Cancelling only the children keeps scope usable for the next onResume; a cancelled scope
        // would start later launches already cancelled.
        scope.coroutineContext[Job]?.children?.forEach { it.cancel() }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun onAction() {
        // While running is true the button reads Pause and this cancels the work. If bytes are
        // already on disk, refresh then shows the Paused text.
        if (running) {
            ModelDownloadWorker.cancel(this)
            return
        }
        val need = ModelFiles.bytesNeeded(this)
        val free = ModelFiles.freeBytes(this)
        // For example, needing 1.2 GB with 0.9 GB free shows this message and enqueues nothing.
        if (free < need) {
            state.text = "Not enough free space: need ${ModelDownloadWorker.gb(need)}, " +
                "${ModelDownloadWorker.gb(free)} free. Free up space, then try again."
            return
        }
        // Clears any earlier skip so that a fresh start is not left marked as skipped.
        ModelFiles.setSkipped(this, false)
        ModelDownloadWorker.start(this)
    }

    private fun finishSetup() {
        // Continuing without the required models marks the setup as skipped.
        if (ModelFiles.requiredMissing(this)) ModelFiles.setSkipped(this, true)
        // CLEAR_TOP removes any activities above an existing MainActivity in the task instead of
        // stacking another copy.
        startActivity(Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }

    private suspend fun refresh() {
        // WorkManager and file queries run on the IO dispatcher; the views are updated on main.
        val (info, listFiles, downloaded) = withContext(Dispatchers.IO) {
            val i = runCatching {
                // get() blocks on the future, which is why this runs on IO. runCatching turns any
                // failure into null, and refresh treats null like no work.
                WorkManager.getInstance(this@ModelSetupActivity)
                    .getWorkInfosForUniqueWork(ModelDownloadWorker.WORK).get().lastOrNull()
            }.getOrNull()
            val fs = ModelFiles.ALL.joinToString("\n") { s ->
                val mark = when {
                    s.present(this@ModelSetupActivity) -> "[ok]"
                    s.part(this@ModelSetupActivity).length() > 0 -> "[..]"
                    else -> "[--]"
                }
                "$mark ${s.label}  ${s.size / 1_000_000} MB" + if (!s.required) " (optional)" else ""
            }
            Triple(i, fs, ModelFiles.doneBytes(this@ModelSetupActivity))
        }
        lastInfo = info
        val total = ModelFiles.totalBytes()
        val complete = ModelFiles.missing(this).isEmpty()
        val missingRequired = ModelFiles.requiredMissing(this)

        files.text = listFiles

        // For example, 600 MB of 1.5 GB gives 600e6*1000/1.5e9 = 400 on the bar and 40%. The
        // multiplication happens before the Long division, so the result is not truncated to 0.
        bar.progress = (downloaded * 1000 / total).toInt()
        amount.text = "${ModelDownloadWorker.gb(downloaded)} of ${ModelDownloadWorker.gb(total)}" +
            "  (${downloaded * 100 / total}%)"
        space.text = "Free space on this phone: ${ModelDownloadWorker.gb(ModelFiles.freeBytes(this))}"

        val ws = info?.state
        // BLOCKED also counts as running, so Pause cancels work that is still waiting on
        // constraints.
        running = ws == WorkInfo.State.RUNNING || ws == WorkInfo.State.ENQUEUED ||
            ws == WorkInfo.State.BLOCKED
        val phase = info?.progress?.getString(ModelDownloadWorker.KEY_PHASE)
        val metered = getSystemService(ConnectivityManager::class.java).isActiveNetworkMetered

        // Branch order matters. complete wins over any work state, and RUNNING checks the phase
        // before the generic text. ENQUEUED with runAttemptCount > 0 is reported as a retry before
        // the Wi-Fi and connection waits are considered.
        state.text = when {
            complete -> "All models are ready. You can continue."
            ws == WorkInfo.State.RUNNING && phase == "verify" -> "Checking the download…"
            ws == WorkInfo.State.RUNNING && phase == "unpack" ->
                "Unpacking the speech model…"
            ws == WorkInfo.State.RUNNING -> "Downloading… you can leave the app; it keeps going."
            ws == WorkInfo.State.ENQUEUED && (info?.runAttemptCount ?: 0) > 0 ->
                "Connection dropped. Retrying shortly…"
            // Shown only when mobile data is not allowed and the current network is metered.
            ws == WorkInfo.State.ENQUEUED && !ModelFiles.allowMobile(this) && metered ->
                "Waiting for Wi-Fi…"
            ws == WorkInfo.State.ENQUEUED -> "Waiting for a connection…"
            ws == WorkInfo.State.FAILED ->
                info!!.outputData.getString(ModelDownloadWorker.KEY_ERROR) ?: "Download failed. Tap Retry."
            // With no active or failed work but bytes on disk, such as after a cancel, the
            // download counts as paused.
            downloaded > 0 -> "Paused. Tap Resume to continue where it stopped."
            else -> "Ready to download."
        }

        // The button is disabled only when every file, optional ones included, is present.
        action.isEnabled = !complete
        action.text = when {
            complete -> "Downloaded"
            running -> "Pause"
            ws == WorkInfo.State.FAILED -> "Retry"
            downloaded > 0 -> "Resume download"
            else -> "Download now"
        }
        done.text = when {
            // The button stays enabled either way; this label warns that finishSetup will mark
            // setup as skipped.
            missingRequired -> "Not now (the assistant can't answer until this finishes)"
            else -> "Continue"
        }
    }
}
