package com.dranotra.ui

import android.Manifest.permission.*
import android.app.AlertDialog
import android.content.Intent
import android.provider.Settings
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.work.WorkManager
import com.dranotra.Config
import com.dranotra.Graph
import com.dranotra.Prefs
import com.dranotra.idleUntil
import com.dranotra.ingest.IngestWorker
import com.dranotra.setup.ModelFiles
import com.dranotra.util.ActionLog
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment

/** Job 2 and the main screen's buttons (5, 7, 8, 9, 10, 11, 15), as a user runs them. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun mainScreen() {
        val app = RuntimeEnvironment.getApplication()
        val si = shadowOf(app)
        fun started() = si.nextStartedActivity
        fun dialog() = ShadowAlertDialog.getLatestAlertDialog()
        fun log() = ActionLog.lines.value.joinToString("\n")

        ShadowEnvironment.addExternalDir("sdcard") // a device's shared storage
        // Model gate: nothing on disk, not skipped (Android skips onResume after finish in onCreate).
        val gate = Robolectric.buildActivity(MainActivity::class.java).create().get()
        assertEquals(ModelSetupActivity::class.java.name, started().component?.className)
        assertTrue(gate.isFinishing)

        ModelFiles.setSkipped(app, true)
        File(Config.voskDir(app), "am").mkdirs()
        Graph.memory.remember("sms:1", "The dentist appointment is on Friday at nine")
        app.getSharedPreferences("prefs", 0).edit().putBoolean("a11y_was_on", true).apply()
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = c.get()
        // Screen control was on before and is off now: warned once per activity.
        assertEquals("Screen control is off", shadowOf(dialog()).title)
        dialog().dismiss()
        c.pause().resume()
        assertEquals(1, ShadowDialog.getShownDialogs().size)

        fun status() = a.texts()
        idleUntil { "1 memories" in status() }
        assertTrue(status(), "[--] permissions" in status() && "[ok] speech model" in status() &&
            "[--] language model" in status() && "learning on  |  1 memories" in status())

        // 1. Setup: runtime permissions first, then Accessibility.
        a.text("1. Setup").performClick()
        assertTrue(RECORD_AUDIO in shadowOf(a).lastRequestedPermission.requestedPermissions)
        si.grantPermissions(RECORD_AUDIO, READ_SMS, READ_CALL_LOG, READ_CONTACTS, READ_CALENDAR, POST_NOTIFICATIONS)
        a.text("1. Setup").performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, started().action)
        idleUntil { "[ok] permissions" in status() }

        val pause = a.text("Pause learning")
        pause.performClick()
        idleUntil { pause.text == "Resume learning" && "learning PAUSED" in status() }
        assertTrue(Prefs.paused)
        pause.performClick()
        idleUntil { pause.text == "Pause learning" }
        assertTrue(!Prefs.paused)

        a.text("Wipe memory").performClick()
        assertEquals("Wipe memory?", shadowOf(dialog()).title)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { "learning on  |  0 memories" in status() && "memory wiped" in log() }

        a.text("Index now").performClick()
        val wm = WorkManager.getInstance(app)
        idleUntil { wm.getWorkInfosByTag(IngestWorker::class.java.name).get().any { it.periodicityInfo == null } }

        a.text("Models").performClick()
        assertEquals(ModelSetupActivity::class.java.name, started().component?.className)

        a.text("Feedback").performClick()
        val mail = started()
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertTrue(mail.dataString!!.startsWith("mailto:feedback@mail.example?subject="))
        si.checkActivities(true)
        a.text("Feedback").performClick()
        assertTrue(shadowOf(dialog()).message.startsWith("No email app found"))

        // No warning while Settings list the service as on.
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "a.b/.C:COM.OPITULUS.APP/com.dranotra.ingest.ScreenService")
        val n = ShadowDialog.getShownDialogs().size
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(n, ShadowDialog.getShownDialogs().size)

        // Typed command: cleared, then answered in the log.
        val edit = a.views().filterIsInstance<EditText>().single()
        edit.setText("hello there")
        edit.onEditorAction(EditorInfo.IME_ACTION_SEND)
        assertEquals("", edit.text.toString())
        idleUntil { log().substringAfter("heard: hello there", "").contains("reply: ") }
    }
}
