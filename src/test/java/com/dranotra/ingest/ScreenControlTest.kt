package com.dranotra.ingest

import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK
import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeInfo.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The screen actions the agent's Executor uses: elements, click (nearest clickable ancestor), typing, scroll, back/home. */
@RunWith(RobolectricTestRunner::class)
class ScreenControlTest {
    @Test
    fun actsOnTheActiveWindow() {
        val s = Robolectric.setupService(ScreenService::class.java)
        fun node(text: String?) = AccessibilityNodeInfo.obtain().apply { packageName = "com.example.notes"; this.text = text }
        val root = node(null).apply { isScrollable = true }
        val row = node(null).apply { isClickable = true }
        val label = node("Save")
        val edit = node("Title").apply { isEditable = true; viewIdResourceName = "com.example.notes:id/title" }
        shadowOf(row).addChild(label)
        shadowOf(root).addChild(row)
        shadowOf(root).addChild(edit)
        shadowOf(s).setRootInActiveWindow(root)

        assertEquals("com.example.notes", s.foregroundPackage())
        val screen = s.readScreen()!!
        assertEquals(listOf(ScreenService.Element(0, "", "", true, false), ScreenService.Element(1, "Save", "", false, false),
            ScreenService.Element(2, "Title", "com.example.notes:id/title", false, true)), screen.elements)
        assertTrue(s.click(1))
        assertEquals(listOf(ACTION_CLICK), shadowOf(row).performedActions)
        assertFalse(s.typeText(1, "x"))
        assertTrue(s.typeText(2, "Groceries"))
        assertEquals("Groceries", shadowOf(edit).performedActionsWithArgs[0].second.getCharSequence(ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE))
        assertTrue(s.scroll(forward = false))
        assertEquals(listOf(ACTION_SCROLL_BACKWARD), shadowOf(root).performedActions)
        s.back(); s.home()
        assertEquals(listOf(GLOBAL_ACTION_BACK, GLOBAL_ACTION_HOME), shadowOf(s).globalActionsPerformed)
    }
}
