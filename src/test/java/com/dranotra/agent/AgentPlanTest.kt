package com.dranotra.agent

import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeInfo.ACTION_CLICK
import com.dranotra.Config
import com.dranotra.Graph
import com.dranotra.ingest.ScreenService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 12's plan: open an app, tap on its screen, done and kept as a routine; a destructive tap refused. */
@RunWith(RobolectricTestRunner::class)
class AgentPlanTest {
    private fun node(text: String?, pkg: String = "com.example.clock") = AccessibilityNodeInfo.obtain().apply {
        this.text = text; packageName = pkg; isClickable = text != null
    }

    @Test
    fun plan() = runBlocking {
        Config.llmFile(Graph.app).writeText(
            """
            ^You operate[\s\S]*Tapped => {"action":"done","text":"Alarm added."}
            ^You operate[\s\S]*Opened[\s\S]*\[(\d+)\] Add alarm => {"action":"tap","id":$1}
            ^You operate[\s\S]*\[(\d+)\] Delete all => {"action":"tap","id":$1}
            ^You operate => {"action":"open_app","name":"Clock"}
            """.trimIndent()
        )
        installApp("Clock", "com.example.clock")
        val service = Robolectric.setupService(ScreenService::class.java).also { ScreenService.instance = it }
        val add = node("Add alarm")
        shadowOf(service).setRootInActiveWindow(node(null).apply { shadowOf(this).addChild(node("Alarms")); shadowOf(this).addChild(add) })
        val io = TestIO()

        assertEquals("Alarm added.", Graph.agent.handle("set an alarm in the clock", io))
        assertEquals("com.example.clock", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.`package`)
        assertEquals(listOf(ACTION_CLICK), shadowOf(add).performedActions)
        assertEquals(1, io.asked.size)
        assertEquals("""[{"action":"open_app","name":"com.example.clock"},{"action":"tap","text":"Add alarm"}]""",
            Graph.memory.macro("set an alarm in the clock").toString())

        val wipe = node("Delete all", "com.example.notes")
        shadowOf(service).setRootInActiveWindow(node(null, "com.example.notes").apply { shadowOf(this).addChild(wipe) })
        assertEquals("I won't tap \"Delete all\" for you: it could erase your data or this assistant's.",
            Graph.agent.handle("tidy up the notes", io))
        // A hard word in the request lifts the block only for an element that carries that word.
        assertEquals("I won't tap \"Delete all\" for you: it could erase your data or this assistant's.",
            Graph.agent.handle("uninstall the notes app", io))
        assertEquals(emptyList<Int>(), shadowOf(wipe).performedActions)
    }
}
