/*
 * Stores a paused flag, default false, in private preferences; Graph.app must be set first.
 */
package com.dranotra

import android.content.Context

object Prefs {
    private val sp get() = Graph.app.getSharedPreferences("prefs", Context.MODE_PRIVATE)
    var paused: Boolean
        get() = sp.getBoolean("paused", false)
        set(v) { sp.edit().putBoolean("paused", v).apply() }
}
