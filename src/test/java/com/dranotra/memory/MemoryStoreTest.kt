package com.dranotra.memory

import com.dranotra.Config
import com.dranotra.Graph
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MemoryStoreTest {
    private val mem get() = Graph.memory

    private fun indexed(word: String) =
        Graph.db.db.rawQuery("SELECT rowid FROM memory_fts WHERE memory_fts MATCH ?", arrayOf(word)).use { it.count }

    @Test
    fun memoryKeepsFindsAndForgets() {
        // Remember and stats; a too-short text is not stored; secrets are redacted before storage.
        mem.remember("notif:com.mail", "Dentist appointment moved to Friday at 10am with Dr Lee")
        mem.remember("notif:com.mail", "ok thanks")
        mem.remember("sms", "Your verification code is 482913, valid for ten minutes")
        assertEquals("2 memories (0 searchable by meaning)", mem.stats())
        val sms = mem.recallExact("verification valid").single().text
        assertTrue(sms, "[code removed]" in sms && "482913" !in sms)
        assertEquals("wifi password [removed] for guests", SensitiveFilter.redact("wifi password is: hunter22 for guests"))

        // The same text seen under two screen scopes is stored once.
        val page = "Weather forecast for the weekend: sunny and warm"
        mem.remember("screen:com.weather", page)
        mem.remember("screen:com.browser", page)
        assertEquals("3 memories (0 searchable by meaning)", mem.stats())

        // Vectors come once the embedder file exists.
        Config.embedderFile(Graph.app).writeText("stand-in")
        assertEquals(3, mem.embedPending(50))
        assertEquals("3 memories (3 searchable by meaning)", mem.stats())

        // A stated fact comes first for a question that shares its words.
        mem.remember("screen:com.gov", "Passport renewal form, passport office opening hours and fees")
        mem.rememberFact("my passport is in the blue folder in the desk")
        assertEquals("fact", mem.recall("where is my passport").first().source)
        // recallExact needs every word.
        assertEquals("fact", mem.recallExact("blue desk").single().source)
        assertTrue(mem.recallExact("blue submarine").isEmpty())

        // A routine is offered from 80% word overlap on, never for a question.
        mem.saveMacro("send weekly report to boss", JSONArray())
        assertEquals("send weekly report to boss", mem.closeMacro("send weekly report to boss now"))
        assertNull(mem.closeMacro("send weekly report"))
        assertNull(mem.closeMacro("did i send weekly report to boss now"))
        assertNull(mem.closeMacro("do i send weekly report to boss now"))

        // Prune drops only old screen rows.
        val old = System.currentTimeMillis() - 200L * 24 * 60 * 60 * 1000
        mem.remember("screen:com.news", "Old headline about the harbour festival fireworks", old)
        mem.remember("notif:com.chat", "Old message about the harbour festival tickets", old)
        mem.prune()
        assertEquals(listOf("notif:com.chat"), mem.recallExact("harbour festival").map { it.source })

        // Wipe empties every table and the full-text index.
        mem.kvSet("k", "v"); mem.setFileMtime("/sdcard/a.txt", 5)
        mem.wipe()
        assertEquals("0 memories (0 searchable by meaning)", mem.stats())
        assertNull(mem.kvGet("k")); assertEquals(-1L, mem.fileMtime("/sdcard/a.txt"))
        assertTrue(mem.listMacros().isEmpty())
        assertEquals(0, indexed("passport"))
        assertTrue(mem.recall("passport").isEmpty())
    }
}
