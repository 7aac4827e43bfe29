package com.dranotra.ingest

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.provider.CalendarContract
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.Telephony
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.dranotra.Config
import com.dranotra.Graph
import com.dranotra.Prefs
import com.dranotra.util.ActionLog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Indexing ("Index now" and the six-hourly run): messages, call log, contacts, calendar events and
 * text files in shared storage go into memory, each source only while its permission is granted;
 * then pending chunks are embedded and old screen memories pruned.
 */
class IngestWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    private val fmt = SimpleDateFormat("EEE d MMM yyyy HH:mm", Locale.US)

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        if (Prefs.paused) return@withContext Result.success()
        val mem = Graph.memory
        var sms = 0; var calls = 0; var contacts = 0; var events = 0; var files = 0

        if (granted(Manifest.permission.READ_SMS)) {
            for ((uri, dir) in listOf(Telephony.Sms.Inbox.CONTENT_URI to "from", Telephony.Sms.Sent.CONTENT_URI to "to")) {
                query(uri, arrayOf(Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE)) { c ->
                    mem.remember("sms", "SMS $dir ${c.getString(0).orEmpty()}: ${c.getString(1).orEmpty()}", c.getLong(2))
                    sms++
                }
            }
        }

        if (granted(Manifest.permission.READ_CALL_LOG)) {
            query(CallLog.Calls.CONTENT_URI, arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME,
                CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION)) { c ->
                val kind = when (c.getInt(2)) {
                    CallLog.Calls.INCOMING_TYPE -> "Incoming call from"
                    CallLog.Calls.OUTGOING_TYPE -> "Outgoing call to"
                    CallLog.Calls.MISSED_TYPE -> "Missed call from"
                    else -> "Call with"
                }
                val who = listOfNotNull(c.getString(1), c.getString(0)).joinToString(" ")
                mem.remember("call", "$kind $who on ${fmt.format(Date(c.getLong(3)))}, ${c.getLong(4)} seconds", c.getLong(3))
                calls++
            }
        }

        if (granted(Manifest.permission.READ_CONTACTS)) {
            // One line per contact: its name, then its phone numbers and email addresses.
            val byContact = LinkedHashMap<Long, MutableList<String>>()
            query(ContactsContract.Data.CONTENT_URI,
                arrayOf(ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.DATA1),
                "${ContactsContract.Data.MIMETYPE} IN (?, ?)",
                arrayOf(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) { c ->
                byContact.getOrPut(c.getLong(0)) { mutableListOf(c.getString(1).orEmpty()) } += c.getString(2).orEmpty()
            }
            for (parts in byContact.values) mem.remember("contact", "Contact ${parts.joinToString(", ")}")
            contacts = byContact.size
        }

        if (granted(Manifest.permission.READ_CALENDAR)) {
            query(CalendarContract.Events.CONTENT_URI, arrayOf(CalendarContract.Events.TITLE, CalendarContract.Events.DTSTART,
                CalendarContract.Events.EVENT_LOCATION, CalendarContract.Events.DESCRIPTION)) { c ->
                val where = c.getString(2)?.takeIf { it.isNotBlank() }?.let { " at $it" }.orEmpty()
                mem.remember("calendar", "Calendar event: ${c.getString(0).orEmpty()} on " +
                    "${fmt.format(Date(c.getLong(1)))}$where\n${c.getString(3).orEmpty()}", c.getLong(1))
                events++
            }
        }

        if (Environment.isExternalStorageManager()) {
            for (f in Environment.getExternalStorageDirectory().walkTopDown()) {
                if (!f.isFile || f.extension.lowercase() !in Config.TEXT_EXTENSIONS ||
                    f.length() > Config.MAX_TEXT_FILE_BYTES) continue
                // A file whose mtime is unchanged since the last run is not read again.
                val mtime = f.lastModified()
                if (mem.fileMtime(f.path) == mtime) continue
                mem.remember("file:${f.path}", f.readText(), mtime)
                mem.setFileMtime(f.path, mtime)
                files++
            }
        }

        var embedded = 0
        do {
            val done = mem.embedPending(EMBED_BATCH)
            embedded += done
        } while (done > 0)
        mem.prune()
        ActionLog.add("indexed $sms messages, $calls calls, $contacts contacts, $events events, " +
            "$files files; $embedded embedded; ${mem.stats()}")
        Result.success()
    }

    private fun granted(permission: String) =
        applicationContext.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    private fun query(
        uri: Uri, columns: Array<String>, selection: String? = null, args: Array<String>? = null,
        row: (Cursor) -> Unit,
    ) {
        applicationContext.contentResolver.query(uri, columns, selection, args, null)
            ?.use { c -> while (c.moveToNext()) row(c) }
    }

    private companion object {
        const val EMBED_BATCH = 200
    }
}
