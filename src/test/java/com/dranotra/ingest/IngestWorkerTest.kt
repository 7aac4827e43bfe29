package com.dranotra.ingest

import android.Manifest.permission.*
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.dranotra.Graph
import com.dranotra.Prefs
import com.dranotra.idleUntil
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/** Serves one row to every query, each requested column from [ROW] (absent ones null). */
class OneRowProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(p).apply { addRow(p!!.map { ROW[it] }) }
    override fun getType(u: Uri) = null
    override fun insert(u: Uri, v: ContentValues?) = null
    override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

    companion object {
        val ROW = mapOf("address" to "+15550100", "body" to "The plumber comes Tuesday morning", "date" to 1L,
            "number" to "+15550100", "type" to 3, "contact_id" to 7L, "display_name" to "Marta Quill",
            "data1" to "+15550199", "title" to "Dentist checkup", "dtstart" to 2L, "eventLocation" to "Elm Road")
    }
}

/** Job 8, Index now: the worker run through WorkManager stores each source, skips unchanged files, and reads nothing while paused. */
@RunWith(RobolectricTestRunner::class)
class IngestWorkerTest {
    @Test
    fun indexNow() {
        val app = RuntimeEnvironment.getApplication()
        for (a in listOf("sms", "call_log", "com.android.contacts", "com.android.calendar"))
            Robolectric.setupContentProvider(OneRowProvider::class.java, a)
        shadowOf(app).grantPermissions(READ_SMS, READ_CALL_LOG, READ_CONTACTS, READ_CALENDAR)
        ShadowEnvironment.addExternalDir("sdcard") // all-files access is then on (AppOps allows by default)
        val f = File(Environment.getExternalStorageDirectory(), "notes/trip.txt")
        f.parentFile!!.mkdirs(); f.writeText("Passport renewal is due in March")
        fun run() {
            val r = OneTimeWorkRequest.Builder(IngestWorker::class.java).build()
            val wm = WorkManager.getInstance(app).apply { enqueue(r) }
            idleUntil { wm.getWorkInfoById(r.id).get()?.state?.isFinished == true }
            assertEquals(WorkInfo.State.SUCCEEDED, wm.getWorkInfoById(r.id).get()?.state)
        }
        fun src(w: String) = Graph.memory.recallExact(w).map { it.source }.toSet()

        Prefs.paused = true; run()
        assertEquals("0 memories (0 searchable by meaning)", Graph.memory.stats())
        Prefs.paused = false; run()
        assertEquals(setOf("sms"), src("plumber"))
        assertEquals(setOf("call"), src("missed"))
        assertEquals(setOf("contact"), src("quill"))
        assertEquals(setOf("calendar"), src("dentist"))
        assertEquals(setOf("file:${f.path}"), src("passport"))

        val t = f.lastModified()
        f.writeText("Gardening gloves are in the shed"); f.setLastModified(t)
        run()
        assertEquals(emptySet<String>(), src("gardening"))
    }
}
