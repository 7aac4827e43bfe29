package com.dranotra.ui

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** Every view under the activity's content view. */
fun Activity.views(): List<View> {
    fun all(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
    return all(findViewById(android.R.id.content))
}

/** The TextView (or Button) whose text starts with [s]. */
fun Activity.text(s: String) = views().filterIsInstance<TextView>().first { it.text.startsWith(s) }

/** All the text on screen, one view a line. */
fun Activity.texts() = views().filterIsInstance<TextView>().joinToString("\n") { it.text }
