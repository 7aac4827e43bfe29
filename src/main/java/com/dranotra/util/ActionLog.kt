package com.dranotra.util

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** A rolling action log: appended to a file, mirrored to logcat, and kept in [lines] (last 200 entries). */
object ActionLog {
    private val fmt = SimpleDateFormat("MM-dd HH:mm:ss", Locale.US)
    private val _lines = MutableStateFlow<List<String>>(emptyList())
    val lines: StateFlow<List<String>> = _lines
    private var file: File? = null

    fun init(ctx: Context) { file = File(ctx.filesDir, "actions.log") }

    @Synchronized
    fun add(msg: String) {
        val line = "${fmt.format(Date())}  $msg"
        // File errors are ignored. Before init, file is null, so entries reach only memory and
        // logcat.
        runCatching { file?.appendText(line + "\n") }
        // A new list is assigned each time so the StateFlow emits, capped to the newest 200.
        _lines.value = (_lines.value + line).takeLast(200)
        Log.i("DranoTra", msg)
    }
}
