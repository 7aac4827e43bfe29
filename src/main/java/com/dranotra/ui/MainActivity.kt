/*
 * The main screen of the app: it lays out a status panel, control buttons, a typed command box and
 * a live action log in code, and lets the agent ask yes/no questions through dialogs. onCreate
 * sends the user to model setup when required model files are missing, otherwise it builds the
 * views and starts collecting ActionLog lines. refresh() rebuilds the status panel from
 * permissions, services, model files and memory stats, and is re-run after resume, permission
 * results, setup, wipe and start/stop. All coroutines run in one MainScope that onDestroy cancels,
 * so pending refreshes, agent requests and the log collector end with the activity.
 */
package com.dranotra.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.dranotra.BuildConfig
import com.dranotra.Config
import com.dranotra.Graph
import com.dranotra.Prefs
import com.dranotra.R
import com.dranotra.agent.AgentIO
import com.dranotra.ingest.IngestWorker
import com.dranotra.ingest.NotifListener
import com.dranotra.ingest.ScreenService
import com.dranotra.service.AssistantService
import com.dranotra.setup.ModelFiles
import com.dranotra.setup.Setup
import com.dranotra.util.ActionLog

import kotlin.coroutines.resume

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest

class MainActivity : Activity() {

    private lateinit var status: TextView
    lateinit var log: TextView
    lateinit var logScroll: ScrollView
    private lateinit var pauseBtn: Button
    /**
     * MainScope runs on the main thread with a SupervisorJob, so one failed launch doesn't cancel
     * the others, and view updates inside launches need no thread switch.
     */
    private val scope = MainScope()

    /** Confirmation dialog frontend used by the agent. */
    val io = object : AgentIO {
        // Shows a dialog on the main thread and suspends the caller until the user answers, so the
        // agent can await a decision from any dispatcher. Back or an outside tap counts as No.
        override suspend fun confirm(question: String): Boolean =
            withContext(Dispatchers.Main) {
                // The isActive checks stop the continuation from being resumed after it has
                // already completed or been cancelled.
                suspendCancellableCoroutine { cont ->
                    val dialog = AlertDialog.Builder(this@MainActivity)
                        .setTitle("Confirm")
                        .setMessage(question)
                        .setPositiveButton("Yes") { _, _ -> if (cont.isActive) cont.resume(true) }
                        .setNegativeButton("No") { _, _ -> if (cont.isActive) cont.resume(false) }
                        .setOnCancelListener { if (cont.isActive) cont.resume(false) }
                        .show()
                    // A cancelled request (or the activity's end) takes its dialog away.
                    cont.invokeOnCancellation { dialog.dismiss() }
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Required model files missing: go to the model setup screen (unless the
        // user chose to skip it).
        if (ModelFiles.requiredMissing(this) && !ModelFiles.skipped(this)) {
            // finish() plus return skips building the views, so the lateinit fields stay unset for
            // this instance.
            startActivity(Intent(this, ModelSetupActivity::class.java))
            finish()
            return
        }

        // Resize the layout when the keyboard opens.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        // Converts 16 dp to pixels, e.g. density 2.75 gives 44 px, and the top padding doubles it
        // to 88.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad * 2, pad, pad)
            fitsSystemWindows = true
        }

        root.addView(TextView(this).apply {
            text = getString(R.string.app_name)
            textSize = 24f
            setTypeface(null, Typeface.BOLD)
        })
        // Test-release banner: testers should know this is a pre-release build.
        root.addView(TextView(this).apply {
            text = "Test build ${BuildConfig.VERSION_NAME}. Things may break. " +
                "Everything runs on this phone; tap Feedback to tell us what happened."
            textSize = 12f
            setPadding(0, pad / 4, 0, 0)
        })
        status = TextView(this).apply {
            textSize = 13f
            setPadding(0, pad / 2, 0, pad / 2)
            typeface = Typeface.MONOSPACE
        }
        root.addView(status)

        // The label is left empty here; refresh() sets it from Prefs.paused, and each click flips
        // the flag and then refreshes so the label follows.
        pauseBtn = button("") {
            Prefs.paused = !Prefs.paused
            refresh()
        }

        root.addView(row(
            button("1. Setup") { setup() },
            button("2. Start") {
                // The status panel is re-read later through refreshSoon, not at once.
                AssistantService.start(this); refreshSoon()
            },
            button("Stop") { AssistantService.stop(this); refreshSoon() },
        ))
        root.addView(row(
            pauseBtn,
            button("Index now") {
                WorkManager.getInstance(this).enqueue(
                    OneTimeWorkRequest.Builder(IngestWorker::class.java).build(),
                )
                ActionLog.add("indexing requested")
            },
            button("Wipe memory") { wipe() },
        ))
        root.addView(row(
            button("Models") {
                startActivity(Intent(this, ModelSetupActivity::class.java))
            },
            button("Feedback") { feedback() },
        ))

        // Text fallback input: lets testers drive the agent without speech models.
        root.addView(EditText(this).apply {
            hint = "Type a command to test (no voice needed)"
            isSingleLine = true
            imeOptions = EditorInfo.IME_ACTION_SEND
            // The action id is ignored, so any editor action sends the text. The field is cleared
            // before the request starts, blank input is dropped, and returning true marks the
            // event as handled.
            setOnEditorActionListener { _, _, _ ->
                val q = text.toString(); setText("")
                if (q.isNotBlank()) scope.launch {
                    // Runs in the activity scope, so a reply still pending when the activity is
                    // destroyed is cancelled and never logged.
                    val r = Graph.agent.handle(q, io)
                    ActionLog.add("reply: $r")
                }
                true
            }
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ))

        log = TextView(this).apply {
            textSize = 11f; typeface = Typeface.MONOSPACE; gravity = Gravity.BOTTOM
            setTextIsSelectable(true)
        }
        // Giving the scroll view height 0 with weight 1 makes it take whatever vertical space is
        // left below the fixed rows and input.
        logScroll = ScrollView(this).apply { addView(log) }
        root.addView(logScroll, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f,
        ))

        setContentView(root)

        scope.launch {
            // collectLatest with the 150 ms delay acts as a debounce: a new log snapshot arriving
            // within the delay cancels the pending redraw, so bursts of lines render once. Only
            // the last 120 lines are shown.
            ActionLog.lines.collectLatest {
                delay(150); log.text = it.takeLast(120).joinToString("\n")
                // Posted so the scroll runs after the new text has been laid out; scrolling at
                // once would stop short of the latest line.
                logScroll.post { logScroll.fullScroll(ScrollView.FOCUS_DOWN) }
            }
        }
    }

    private fun row(vararg buttons: Button) = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        // Width 0 with weight 1 gives every button an equal share of the row, e.g. a third each in
        // a row of three.
        buttons.forEach { addView(it, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)) }
    }

    private fun button(text: String, onClick: () -> Unit) = Button(this).apply {
        this.text = text; isAllCaps = false; setOnClickListener { onClick() }
    }

    override fun onResume() {
        super.onResume()
        refresh()
        // Runs on every resume, but the flag below limits the warning to once per activity
        // instance.
        warnIfScreenControlDropped()
        // Prewarm the language model shortly after resume.
        if (Config.llmFile(this).exists()) scope.launch {
            delay(Config.LLM_PREWARM_DELAY_MS)
            Graph.agent.prewarm()
        }
    }

    override fun onDestroy() { scope.cancel(); super.onDestroy() }

    private fun setup() {
        // Setup.next returns null once nothing is left to do, which is logged as everything being
        // in place.
        val next = Setup.next(this)
        ActionLog.add("setup: ${next ?: "everything is in place"}")
        refresh()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Re-reading status here makes the permission mark reflect the user's answer right away.
        refresh()
    }

    /**
     * Instance field, so a recreated activity can show the dialog again.
     */
    private var a11yDialogShown = false

    /**
     * A force-stop or update makes Android switch off the Accessibility service. If the
     * service is off but had been turned on before, say so once.
     */
    private fun warnIfScreenControlDropped() {
        val prefs = getSharedPreferences("prefs", MODE_PRIVATE)
        // Warns only when no dialog has been shown yet, the service has no live instance, Settings
        // doesn't list it as enabled, and the "a11y_was_on" flag in the "prefs" file is true; any
        // other case returns silently.
        if (a11yDialogShown ||
            ScreenService.instance != null ||
            Setup.isAccessibilityEnabledInSettings(this) ||
            !prefs.getBoolean("a11y_was_on", false)
        ) return
        a11yDialogShown = true
        val name = getString(R.string.app_name)
        AlertDialog.Builder(this)
            .setTitle("Screen control is off")
            .setMessage(
                "Android switched off $name's Accessibility access (this happens after a " +
                    "force-stop or an update). Opening and tapping in other apps won't work " +
                    "until you switch it back on: Accessibility > Installed apps > $name.",
            )
            .setPositiveButton("Open Accessibility") { _, _ -> setup() }
            .setNegativeButton("Later", null)
            .show()
    }

    /** Open the email app with a prefilled bug report including device details. */
    private fun feedback() {
        val subject = "${getString(R.string.app_name)} ${BuildConfig.VERSION_NAME} test feedback"
        // Device details come from Build so reports identify the phone and Android release without
        // the user typing them.
        val body = buildString {
            appendLine("What happened?")
            appendLine(); appendLine()
            appendLine("What did you expect?")
            appendLine(); appendLine()
            appendLine("---")
            appendLine("App: ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
            appendLine("Phone: ${Build.MANUFACTURER} ${Build.MODEL}")
            appendLine("Android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        }
        // Uri.encode percent-encodes spaces and newlines, so the multi-line body survives inside
        // the mailto query string.
        val uri = Uri.parse(
            "mailto:${BuildConfig.FEEDBACK_EMAIL}" +
                "?subject=" + Uri.encode(subject) +
                "&body=" + Uri.encode(body),
        )
        try {
            // ACTION_SENDTO with a mailto URI matches only apps that handle email; when none is
            // installed the catch shows the address in a dialog instead.
            startActivity(Intent(Intent.ACTION_SENDTO, uri))
        } catch (e: ActivityNotFoundException) {
            AlertDialog.Builder(this)
                .setTitle("Feedback")
                .setMessage("No email app found. Please email ${BuildConfig.FEEDBACK_EMAIL}.")
                .setPositiveButton("OK", null).show()
        }
    }

    private fun wipe() {
        AlertDialog.Builder(this)
            .setTitle("Wipe memory?")
            .setMessage("This permanently deletes everything the assistant has learned, including saved routines.")
            .setPositiveButton("Wipe") { _, _ ->
                scope.launch {
                    // The wipe runs on the IO dispatcher; the log line and refresh then run back
                    // on the main thread, after it finishes.
                    withContext(Dispatchers.IO) { Graph.memory.wipe() }
                    ActionLog.add("memory wiped"); refresh()
                }
            }
            .setNegativeButton("Cancel", null).show()
    }

    /**
     * Waits 1500 ms before re-reading status; the start and stop buttons use this.
     */
    private fun refreshSoon() = scope.launch { delay(1500); refresh() }

    /**
     * Returns the launched Job. The pause label is set first; memory stats are read on the IO
     * dispatcher, and any failure becomes a "memory unavailable" line so the panel still renders.
     */
    fun refresh() = scope.launch {
        pauseBtn.text = if (Prefs.paused) "Resume learning" else "Pause learning"
        val stats = withContext(Dispatchers.IO) {
            runCatching { Graph.memory.stats() }.getOrElse { "memory unavailable: ${it.message}" }
        }
        // Each line starts with a mark from mark(), and the lines are joined with newlines into
        // the monospace status view.
        status.text = listOf(
            "${mark(Setup.hasPermissions(this@MainActivity))} permissions (mic, messages, contacts, calendar)",
            "${mark(Setup.hasFiles())} all-files access",
            "${mark(Setup.batteryExempt(this@MainActivity))} battery exemption",
            "${mark(ScreenService.instance != null)} screen service (read + control apps)",
            "${mark(NotifListener.connected)} notification access",
            "${mark(Config.voskDir(this@MainActivity).isDirectory)} speech model   models/vosk/",
            "${mark(Config.llmFile(this@MainActivity).exists())} language model models/llm.litertlm",
            "${mark(Config.embedderFile(this@MainActivity).exists())} memory model   models/embedder.tflite",
            "${mark(AssistantService.running)} assistant running  (\"${Config.WAKE_PHRASE}\")",
            "     learning ${if (Prefs.paused) "PAUSED" else "on"}  |  $stats",
            "     models folder: ${Config.modelsDir(this@MainActivity).path}",
        ).joinToString("\n")
    }

    /**
     * Fixed-width markers, so the labels line up in the monospace status text.
     */
    private fun mark(b: Boolean) = if (b) "[ok]" else "[--]"
}
