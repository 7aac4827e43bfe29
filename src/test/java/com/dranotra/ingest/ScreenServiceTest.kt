package com.dranotra.ingest

import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.dranotra.Config
import com.dranotra.Graph
import com.dranotra.Prefs
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.ReflectionHelpers

/** Job 13, screens: a read is stored, debounced, and skipped while paused or for an excluded app. */
@RunWith(RobolectricTestRunner::class)
class ScreenServiceTest {
    @Test
    fun readsScreensIntoMemory() {
        val s = Robolectric.setupService(ScreenService::class.java)
        ReflectionHelpers.callInstanceMethod<Unit>(s, "onServiceConnected") // protected: what Android calls
        assertSame(s, ScreenService.instance)
        assertTrue(s.getSharedPreferences("prefs", 0).getBoolean("a11y_was_on", false))
        fun show(pkg: String, text: String) {
            val root = AccessibilityNodeInfo.obtain().apply { packageName = pkg; isVisibleToUser = true }
            shadowOf(root).addChild(AccessibilityNodeInfo.obtain().apply { packageName = pkg; this.text = text; isVisibleToUser = true })
            shadowOf(s).setRootInActiveWindow(root)
            s.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED))
        }
        fun src(w: String) = Graph.memory.recallExact(w).map { it.source }

        show("com.example.chat", "Dinner with Alice at the harbour")
        assertEquals(listOf("screen:com.example.chat"), src("harbour"))
        show("com.example.chat", "Meeting moved to the library") // within the debounce
        ShadowSystemClock.advanceBy(Duration.ofMillis(Config.SCREEN_DEBOUNCE_MS))
        Prefs.paused = true
        show("com.example.chat", "Meeting moved to the library")
        Prefs.paused = false
        show("com.mybank.app", "Meeting moved to the library")
        assertEquals(emptyList<String>(), src("library"))
        show("com.example.chat", "Meeting moved to the library")
        assertEquals(listOf("screen:com.example.chat"), src("library"))
    }
}
