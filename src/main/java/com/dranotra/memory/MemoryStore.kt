package com.dranotra.memory

import com.dranotra.Config
import net.zetetic.database.sqlcipher.SQLiteDatabase
import org.json.JSONArray
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest

/**
 * The agent's durable memory: one SQLCipher file holding
 * every remembered line with its vector, a BM25 full-text index, and machinery
 * for replayable macros. Everything the agent sees, hears, or is told about you
 * lands here, encrypted at rest.
 *
 * `recall` is hybrid search: BM25 (FTS5) and cosine similarity over the vectors
 * are fused with Reciprocal Rank Fusion, and user-stated `fact`s are weighted up
 * so the questions you actually ask — "when was the last bank statement", "did I
 * eat today" — find the answer you stated, not just a matching pixel.
 */
class MemoryStore(private val mdb: MemoryDb, private val embedder: Embedder) {

    private val db: SQLiteDatabase get() = mdb.db

    // ---- write ----------------------------------------------------------------

    /** Redact, chunk, dedupe, store. */
    fun remember(source: String, raw: String, ts: Long = System.currentTimeMillis()) {
        val text = SensitiveFilter.redact(raw).trim()
        // This is the same floor that chunk uses for a chunk that can stand alone.
        if (text.length < Config.MIN_CHUNK_CHARS) return
        for (chunk in chunk(text)) {
            // Hash the meaning, not the page scope: only the part of the source before ':' counts.
            val kind = source.substringBefore(':')
            // Every scope of one kind hashes alike, so the same text seen under two screen scopes
            // gives one hash for INSERT OR IGNORE.
            val hash = sha(kind + "|" + normalize(chunk))
            db.execSQL(
                "INSERT OR IGNORE INTO memory(source, ts, text, hash) VALUES (?,?,?,?)",
                arrayOf<Any?>(source, ts, chunk, hash)
            )
        }
    }

    /**
     * Remember something the USER said about themselves — maximum-precision
     * capture. A fact is foundational: embed it now, at write time, so it is
     * searchable by MEANING immediately — not left behind a backlog of screen
     * OCR waiting to be embedded. This is what makes a told fact ("my mum's
     * birthday is the 21st") reliably recallable later.
     */
    fun rememberFact(text: String) {
        remember("fact", text)
        embedPending(8)
    }

    /** Embed up to [limit] chunks missing a vector. Returns how many were done. */
    fun embedPending(limit: Int): Int {
        val rows = ArrayList<Pair<Long, String>>()
        db.rawQuery("SELECT id, text FROM memory WHERE emb IS NULL ORDER BY id DESC LIMIT $limit",
            NONE).use { c -> while (c.moveToNext()) rows.add(c.getLong(0) to c.getString(1)) }
        var done = 0
        for ((id, text) in rows) {
            // Stops at the first null so the rest keep a NULL vector and a later call picks them
            // up. Newest ids go first, so a fact just stored by rememberFact is embedded ahead of
            // older backlog.
            val v = embedder.embed(text) ?: break   // embedder not ready yet
            synchronized(cache) {
                // The row is written under the cache lock, so no load can read it in between, and
                // it is appended only to a cache that is already loaded. An unloaded cache reads
                // every embedded row, this one included, on its next load, so appending here would
                // store it twice.
                db.execSQL("UPDATE memory SET emb = ? WHERE id = ?", arrayOf(v.toBlob(), id))
                if (cacheLoaded) {
                    cacheIds.add(id); cacheVecs.add(v)
                }
                done++
            }
        }
        return done
    }

    /** Drop aged-out volatile memory (screen OCR older than 180 days). */
    fun prune() {
        // 180 days comes to 15,552,000,000 ms.
        val cutoff = System.currentTimeMillis() - Config.SCREEN_RETENTION_DAYS * 24 * 60 * 60 * 1000
        db.execSQL("DELETE FROM memory WHERE source LIKE 'screen:%' AND ts < ?",
            arrayOf(cutoff))
        invalidate()
    }

    /** Erase the agent's own learned memory — memories, learned files, macros, and metadata. */
    fun wipe() {
        for (t in listOf("memory", "kv", "files", "macros")) db.execSQL("DELETE FROM $t")
        invalidate()
    }

    // ---- read -----------------------------------------------------------------

    /** Hybrid recall: top-k chunks for a query, most-relevant first. */
    fun recall(query: String, k: Int = 3): List<Hit> {
        val scores = HashMap<Long, Double>()          // id -> rrf score
        // Each list adds 1/(60 + rank), with rank counted from 0. A chunk first in both lists
        // scores 2/60 ≈ 0.033, and one first in a single list scores 1/60 ≈ 0.017. A fact with the
        // 1.5 boost then scores 0.025.
        for (ranked in listOf(keywordSearch(query, 24), vectorSearch(query, 24))) {
            ranked.forEachIndexed { i, id ->
                scores[id] = (scores[id] ?: 0.0) + 1.0 / (RRF_K + i)
            }
        }
        if (scores.isEmpty()) return emptyList()
        // Rerank: user-stated facts get a boost.
        val hits = ArrayList<Pair<Hit, Double>>()
        db.rawQuery(
            "SELECT id, source, ts, text FROM memory WHERE id IN (" + scores.keys.joinToString(",") + ")",
            NONE
        ).use { c ->
            while (c.moveToNext()) {
                val h = Hit(c.getLong(0), c.getString(1), c.getLong(2), c.getString(3))
                val weight = if (h.source == "fact") FACT_BOOST else 1.0
                hits.add(h to (scores[h.id] ?: 0.0) * weight)
            }
        }
        // The sort is stable, so equal scores keep the order the rows were read in.
        return hits.sortedByDescending { it.second }.take(k).map { it.first }
    }

    /** "N memories (M searchable by meaning)." */
    fun stats(): String {
        fun count(where: String) = db.rawQuery("SELECT COUNT(*) FROM memory $where", NONE).use { c -> if (c.moveToFirst()) c.getLong(0) else 0L }
        return "${count("")} memories (${count("WHERE emb IS NOT NULL")} searchable by meaning)"
    }

    /**
     * Exact recall: the top [k] chunks containing EVERY content word of
     * [subject] — found by a real FTS5 AND query, so the index does the work
     * instead of scanning the table.
     *
     * Why not just lead with hybrid `recall`, whose top hit is usually right:
     * fact memories carry a 1.5x boost plus rank fusion, so a plausible-but-wrong
     * fact can outrank the chunk that literally contains the answer. For *when
     * did I …* questions the literal match is the one that is always right, so it
     * goes first and hybrid recall only fills in what it missed.
     */
    fun recallExact(subject: String, k: Int = 3): List<Hit> {
        val words = subject.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotBlank() }.distinct()
        // More than 12 words returns nothing rather than building a long AND query.
        if (words.isEmpty() || words.size > 12) return emptyList()
        // Quoted terms joined with AND in FTS5 — every word must match, and no
        // full-table scan to find it.
        val match = words.joinToString(" AND ") { "\"$it\"" }
        val out = ArrayList<Hit>()
        db.rawQuery(
            "SELECT m.id, m.source, m.ts, m.text FROM memory m " +
                "JOIN memory_fts f ON f.rowid = m.id WHERE memory_fts MATCH ? " +
                "ORDER BY (m.source = 'fact') DESC, m.ts DESC, m.id DESC LIMIT ?",
            arrayOf(match, k.coerceIn(1, 5).toString())
        ).use { c ->
            while (c.moveToNext()) {
                val h = Hit(c.getLong(0), c.getString(1), c.getLong(2), c.getString(3))
                val terms = h.text.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).toSet()
                // The FTS5 tokenizer may match forms that differ from the raw word. This re-check
                // keeps only text that contains every word as typed, stop words included.
                if (words.all { it in terms }) out.add(h)   // stemming guard: every raw word must appear in the text
            }
        }
        return out
    }

    private companion object {
        const val RRF_K = 60
        const val FACT_BOOST = 1.5
        val NONE = arrayOf<String>()
        // A request starting like a question, unless it is phrased as a run command, never replays a macro.
        val QUESTION_PREFIX = Regex("^(?:when|where|what|what's|whats|who|who's|how|why|which|do i|did i|have i|is there|are there|can i)\\b")
        val RUN_PREFIX = Regex("^(?:run|do(?! i\\b)|repeat|replay)\\b")
        val STOP = setOf("the", "and", "for", "was", "what", "when", "where", "who", "did", "does",
            "from", "with", "that", "this", "have", "has", "are", "you", "your", "about", "tell", "show", "find", "get")
    }

    private fun keywordSearch(query: String, limit: Int): List<Long> {
        val terms = query.lowercase().split(Regex("[^\\p{L}\\p{N}]+"))
            .filter { it.length > 2 && it !in STOP }.distinct()
        if (terms.isEmpty()) return emptyList()
        val match = terms.joinToString(" OR ") { "\"$it\"" }   // quoted phrases
        val ids = ArrayList<Long>()
        // A MATCH that FTS5 cannot parse throws. It is swallowed here, and recall then ranks on
        // vectors alone.
        runCatching {
            db.rawQuery(
                "SELECT rowid FROM memory_fts WHERE memory_fts MATCH ? ORDER BY bm25(memory_fts) LIMIT $limit",
                arrayOf(match)
            ).use { c -> while (c.moveToNext()) ids.add(c.getLong(0)) }
        }
        return ids
    }

    // Vector search: brute-force dot product over an in-memory cache of all
    // embeddings.
    private val cache = Any()
    private val cacheIds = ArrayList<Long>()
    private val cacheVecs = ArrayList<FloatArray>()
    private var cacheLoaded = false

    private fun vectorSearch(query: String, limit: Int): List<Long> {
        // The lock is dropped while the query is embedded, so a slow embedder does not block
        // writers. The cache can change in between, and the size check below skips vectors whose
        // dimension differs from the query.
        synchronized(cache) { loadCache(); if (cacheIds.isEmpty()) return emptyList() }
        val q = embedder.embed(query) ?: return emptyList()
        return synchronized(cache) {
            val scored = ArrayList<Pair<Long, Float>>(cacheIds.size)
            for (i in cacheIds.indices) {
                val v = cacheVecs[i]
                if (v.size == q.size) {
                    var dot = 0f
                    // The dot product ranks the same as cosine only when the vectors have unit
                    // length.
                    for (j in q.indices) dot += q[j] * v[j]
                    scored.add(cacheIds[i] to dot)
                }
            }
            scored.sortedByDescending { it.second }.take(limit).map { it.first }
        }
    }

    /**
     * The caller must hold the cache lock.
     */
    private fun loadCache() {
        if (cacheLoaded) return
        db.rawQuery("SELECT id, emb FROM memory WHERE emb IS NOT NULL", NONE).use { c ->
            while (c.moveToNext()) {
                cacheIds.add(c.getLong(0))
                cacheVecs.add(c.getBlob(1).fromBlob())
            }
        }
        cacheLoaded = true
    }

    /**
     * Clearing forces the next vector search to reload every row, which drops deleted ids from the
     * cache.
     */
    private fun invalidate() = synchronized(cache) { cacheLoaded = false; cacheIds.clear(); cacheVecs.clear() }

    // ---- kv + indexed files + macros ------------------------------------------

    fun kvGet(k: String): String? = db.rawQuery("SELECT v FROM kv WHERE k = ?", arrayOf(k)).use { c ->
        if (c.moveToFirst()) c.getString(0) else null
    }

    fun kvSet(k: String, v: String) =
        db.execSQL("INSERT OR REPLACE INTO kv(k, v) VALUES (?,?)", arrayOf(k, v))

    /**
     * -1 means the path has no stored mtime.
     */
    fun fileMtime(path: String): Long = db.rawQuery("SELECT mtime FROM files WHERE path = ?", arrayOf(path))
        .use { c -> if (c.moveToFirst()) c.getLong(0) else -1L }

    fun setFileMtime(path: String, mtime: Long) =
        db.execSQL("INSERT OR REPLACE INTO files(path, mtime) VALUES (?,?)", arrayOf(path, mtime))

    /**
     * Names are lowercased and trimmed both here and in macro(), so lookups match regardless of
     * case or spacing.
     */
    fun saveMacro(name: String, steps: JSONArray) =
        db.execSQL("INSERT OR REPLACE INTO macros(name, steps) VALUES (?,?)",
            arrayOf(name.lowercase().trim(), steps.toString()))

    fun macro(name: String): JSONArray? = db.rawQuery(
        "SELECT steps FROM macros WHERE name = ?", arrayOf(name.lowercase().trim())
    ).use { c -> if (c.moveToFirst()) JSONArray(c.getString(0)) else null }

    fun listMacros(): List<Pair<String, JSONArray>> {
        val out = ArrayList<Pair<String, JSONArray>>()
        db.rawQuery("SELECT name, steps FROM macros", NONE).use { c ->
            while (c.moveToNext()) out.add(c.getString(0) to JSONArray(c.getString(1)))
        }
        return out
    }

    /**
     * The stored macro a request most certainly replays — or null. A question
     * never replays unless it is phrased as a run command; otherwise the closest
     * other macro by word overlap (Jaccard) must reach 80%.
     */
    fun closeMacro(request: String): String? {
        val line = request.lowercase().trim()
        val isQuestion = QUESTION_PREFIX.containsMatchIn(line)
        val isCommand = RUN_PREFIX.containsMatchIn(line)
        if (isQuestion && !isCommand) return null

        fun terms(s: String) = s.split(Regex("[^\\p{L}\\p{N}]+"))
            .filter { it.length > 2 && it !in STOP }.toSet()

        val mine = terms(line)
        if (mine.isEmpty()) return null
        var best: String? = null
        var bestScore = 0.0
        for ((name, _) in listMacros()) {
            // A macro named exactly as the request is skipped, so only other macros are scored.
            if (name == line) continue
            val a = terms(name)
            if (a.isEmpty()) continue
            // For {open, mail, app} against {open, mail, app, now}, the overlap is 3/4 = 0.75,
            // which falls short of 0.80. The strict > keeps the first of equal scores.
            val score = (a intersect mine).size.toDouble() / (a + mine).size
            if (score > bestScore) {
                best = name; bestScore = score
            }
        }
        return if (bestScore >= 0.80) best else null
    }

    // ---- helpers ---------------------------------------------------------------

    private fun chunk(text: String): List<String> {
        val out = ArrayList<String>(); var buf = StringBuilder()
        for (line in text.split(Regex("\n+"))) {
            var l = line.trim(); if (l.isEmpty()) continue
            // The + 1 is the newline that joins the line to the buffer.
            if (buf.length + l.length + 1 > Config.CHUNK_CHARS) {
                // A buffer too short to stand alone is carried into this line instead.
                if (buf.length >= Config.MIN_CHUNK_CHARS) out.add(buf.toString().trim()) else if (buf.isNotEmpty()) l = "$buf\n$l"
                buf = StringBuilder()
            }
            // A single line longer than a chunk splits on sentence then word boundary.
            var rest = l
            while (rest.length > Config.CHUNK_CHARS) {
                // A sentence cut is used only past character 300 and keeps the period. Otherwise
                // the cut is the last space at or before 600, and with no space it is a hard cut
                // at 600.
                var cut = rest.lastIndexOf(". ", Config.CHUNK_CHARS).let { if (it > 300) it + 1 else rest.lastIndexOf(' ', Config.CHUNK_CHARS) }
                if (cut <= 0) cut = Config.CHUNK_CHARS
                out.add(rest.substring(0, cut).trim()); rest = rest.substring(cut).trim()
            }
            if (buf.isNotEmpty()) buf.append('\n'); buf.append(rest)
        }
        if (buf.isNotBlank()) out.add(buf.toString().trim())
        return out
    }

    private fun normalize(s: String) = s.lowercase().replace(Regex("\\s+"), " ")
    private fun sha(s: String): String {
        val b = MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
        return b.joinToString("") { "%02x".format(it) }
    }

    private fun FloatArray.toBlob(): ByteArray {
        // Each float takes 4 little-endian bytes. fromBlob drops trailing bytes that do not fill a
        // whole float.
        val buf = ByteBuffer.allocate(size * 4).order(ByteOrder.LITTLE_ENDIAN)
        buf.asFloatBuffer().put(this)
        return buf.array()
    }

    private fun ByteArray.fromBlob(): FloatArray {
        val out = FloatArray(size / 4)
        ByteBuffer.wrap(this).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(out)
        return out
    }
}
