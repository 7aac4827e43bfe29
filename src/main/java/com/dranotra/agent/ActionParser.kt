package com.dranotra.agent

import org.json.JSONArray
import org.json.JSONObject

/**
 * Robust extraction of action JSON from model output.
 *
 * Results come in three modes:
 * - STRICT (well-formed JSON): taken as-is.
 * - LENIENT (recovered from fragments): the action skeleton was salvaged from
 *   truncated or tangled output.
 * - PLAIN: a prose reply turned into a spoken `done(text)`.
 */
object ActionParser {

    val ACTIONS = setOf(
        "done", "open_app", "tap", "type", "scroll", "back", "home",
        "toggle", "wait", "recall", "remember",
    )

    // Common synonyms models use for the canonical action names.
    private val ALIASES = mapOf(
        "open" to "open_app", "launch" to "open_app",
        "click" to "tap", "press" to "tap", "select" to "tap",
        "input" to "type", "type_text" to "type", "enter_text" to "type",
        "swipe" to "scroll",
        "answer" to "done", "reply" to "done", "respond" to "done",
        "say" to "done", "speak" to "done", "finish" to "done",
        "finished" to "done", "complete" to "done", "final" to "done",
        "search" to "recall", "search_memory" to "recall", "memory" to "recall",
        "save" to "remember",
        "go_back" to "back", "go_home" to "home",
    )

    private val TEXT_KEYS = listOf("text", "response", "answer", "reply", "message", "content")
    private val TRAILING_COMMA = Regex(""",\s*([}\]])""")
    /**
     * Fence markers are removed wherever they appear, not only at the edges.
     */
    private val FENCE = Regex("""```(?:json|JSON)?""")
    private val ACTION_KEY = Regex(""""action"\s*:\s*"([A-Za-z_]+)"""")
    private val STR_FIELD = Regex(""""(name|query|dir|what|label|text)"\s*:\s*"([^"]*)""")
    private val ID_FIELD = Regex(""""id"\s*:\s*"?(\d+)"?""")
    private val ON_FIELD = Regex(""""on"\s*:\s*"?(true|false)"?""")

    enum class Mode { STRICT, LENIENT, PLAIN }

    class Result(val actions: List<JSONObject>, val mode: Mode)

    /**
     * Best-effort extraction. A response that is neither JSON nor structurally
     * salvageable is turned into a spoken `done(text)` only when [allowPlain]
     * and the text contains no `{`. Returns null if nothing usable could be
     * extracted.
     */
    fun parse(raw: String, allowPlain: Boolean = false): Result? = parseDepth(raw, allowPlain, 0)

    /**
     * The first JSON object embedded in free text, balanced-brace aware —
     * tolerates surrounding prose and code fences.
     */
    fun firstObject(raw: String): JSONObject? {
        // Null when the first parseable value is an array.
        return firstValue(normalize(raw)) as? JSONObject
    }

    internal fun normalize(raw: String): String {
        val s = raw.trim()
            .replace(FENCE, "")
            .trim()
            // curly quotes
            .replace('\u201C', '"').replace('\u201D', '"')
            .replace('\u2018', '\'').replace('\u2019', '\'')
        // Example: `{"a":1,}` becomes `{"a":1}`.
        return s.replace(TRAILING_COMMA, "$1")
    }

    // depth tracks nested done-payload recursion; exactly one level is allowed.
    private fun parseDepth(raw: String, allowPlain: Boolean, depth: Int): Result? {
        val s = normalize(raw)

        // 1) Strict JSON from anywhere in the text. Skipped when the text opens
        // with a `{` that never balances but clearly intended to carry an actions
        // array — a truncated multi-action output. Grabbing the first
        // good-looking element inside it would drop the others; the salvage in
        // step 3 keeps every action before the cut.
        if (!(s.trimStart().startsWith("{") && s.contains("\"actions\"") &&
                balancedEnd(s, s.indexOf('{')) == -1)
        ) {
            firstValue(s)?.let {
                val acts = toActions(it, depth)
                if (acts.isNotEmpty()) return Result(acts, Mode.STRICT)
            }
        }

        // 2) Single-quoted JSON
        if (!s.contains('"') && s.contains('\'') && s.contains('{')) {
            // Only tried when the text has no double quotes, so swapping every single quote cannot
            // collide with existing ones. An apostrophe in the prose makes the parse fail and
            // falls through to salvage.
            firstValue(s.replace('\'', '"'))?.let {
                val acts = toActions(it, depth)
                if (acts.isNotEmpty()) return Result(acts, Mode.STRICT)
            }
        }

        // 3) Structural salvage: recover the action skeleton even from truncated
        //    or tangled output. Salvaged actions go through the same per-action
        //    filters as parsed ones.
        val salvaged = salvage(s, depth)
        if (salvaged.isNotEmpty()) return Result(salvaged, Mode.LENIENT)

        // 4) Prose answer with nothing structural salvaged -> spoken done(text).
        //    Text containing a `{` is a broken emission and is never spoken.
        if (allowPlain && '{' !in s && s.isNotBlank()) {
            // Lines are joined with spaces, and the result is capped at 300 characters.
            return Result(
                listOf(JSONObject().put("action", "done")
                    .put("text", s.lines().joinToString(" ").trim().take(300))),
                Mode.PLAIN,
            )
        }
        return null
    }

    private fun firstValue(s: String): Any? {
        var from = 0
        // At most four opening brackets are tried. A slice that is unbalanced or fails to parse
        // moves the search one character past its start.
        repeat(4) {
            val start = indexOfFirst(s, from) ?: return null
            from = start
            val end = balancedEnd(s, start)
            if (end > start) {
                runCatching {
                    val slice = s.substring(start, end + 1)
                    // A parse exception is caught and the loop moves on; a successful parse
                    // returns from firstValue directly.
                    return if (slice[0] == '{') JSONObject(slice) else JSONArray(slice)
                }
            }
            from = start + 1
        }
        return null
    }

    private fun indexOfFirst(s: String, from: Int): Int? {
        for (i in from until s.length) if (s[i] == '{' || s[i] == '[') return i
        return null
    }

    /** Index of the bracket matching s[start], string-literal aware; -1 if unclosed. */
    private fun balancedEnd(s: String, start: Int): Int {
        var depth = 0
        var inStr = false
        var esc = false
        // Both bracket kinds share one counter, and only double quotes open string literals.
        for (i in start until s.length) {
            val c = s[i]
            when {
                // Inside a string, the character after a backslash is skipped, so an escaped quote
                // does not end the literal.
                esc -> esc = false
                c == '\\' && inStr -> esc = true
                c == '"' -> inStr = !inStr
                inStr -> {}
                c == '{' || c == '[' -> depth++
                c == '}' || c == ']' -> if (--depth == 0) return i
            }
        }
        return -1
    }

    private fun toActions(v: Any, depth: Int): List<JSONObject> = buildList {
        when (v) {
            is JSONArray -> for (i in 0 until v.length()) {
                // Elements that are not objects, including nested arrays, are skipped.
                v.optJSONObject(i)?.let { addAll(toActions(it, depth)) }
            }
            is JSONObject -> {
                val actions = v.optJSONArray("actions")
                if (actions != null) {
                    for (i in 0 until actions.length()) {
                        actions.optJSONObject(i)?.let { addAll(toActions(it, depth)) }
                    }
                } else {
                    normalizeAction(v, depth)?.let { addAll(it) }
                }
            }
        }
    }

    private fun normalizeAction(a: JSONObject, depth: Int): List<JSONObject>? {
        var act = a.optString("action").trim().lowercase()
        if (act.isEmpty()) {
            // An object with no action but a text-like key is treated as a done.
            if (TEXT_KEYS.any { a.optString(it).isNotBlank() }) act = "done"
            else return null
        }
        act = ALIASES[act] ?: act
        if (act !in ACTIONS) return null
        a.put("action", act)
        // Coerce loosely-typed fields so downstream handlers never choke:
        // "id": "5" → 5, "on": "true" → true.
        (a.opt("id") as? String)?.trim()?.toIntOrNull()?.let { a.put("id", it) }
        (a.opt("on") as? String)?.let { a.put("on", it.equals("true", true) || it.equals("on", true)) }
        return when (act) {
            // An action without its target is dropped ({"action":"open_app"} with
            // the name missing, a bare tap), so sibling actions can still be used.
            "tap" -> if (a.has("id") || a.optString("text").isNotBlank() ||
                a.optString("label").isNotBlank()
            ) listOf(a) else null
            "open_app" -> if (a.optString("name").isNotBlank()) listOf(a) else null
            "type" -> if (a.has("text")) listOf(a) else null
            // A done whose text is itself JSON is unwrapped by doneWith.
            "done" -> {
                // The first non-blank key in TEXT_KEYS order wins, so "text" beats "response".
                val text = TEXT_KEYS.firstNotNullOfOrNull { a.optString(it).ifBlank { null } } ?: ""
                doneWith(text, depth)
            }
            else -> listOf(a)
        }
    }

    // One level of recursion to unwrap a done payload that actually carries actions.
    // allowPlain=false: this is an inner extraction, not an answer, so its own
    // leftover prose is not turned into a reply. depth>0 guards any deeper recursion.
    private fun doneWith(text: String, depth: Int): List<JSONObject> {
        val trimmed = text.trim()
        // Only the top level unwraps; at depth 1 a done whose text looks like JSON is spoken
        // verbatim, so recursion stops after one level.
        if (depth == 0 && (trimmed.startsWith("{") || trimmed.startsWith("["))) {
            parseDepth(trimmed, false, depth = 1)?.let { inner ->
                val first = inner.actions.first()
                // When the unwrapped payload begins with a done, only that done is kept and any
                // actions after it are dropped.
                return if (first.optString("action") == "done") listOf(first) else inner.actions
            }
        }
        // A blank text becomes "Done." so a done always carries something to speak.
        return listOf(JSONObject().put("action", "done")
            .put("text", trimmed.ifBlank { "Done." }))
    }

    private fun salvage(s: String, depth: Int): List<JSONObject> {
        val keys = ACTION_KEY.findAll(s).toList()
        if (keys.isEmpty()) return emptyList()
        val out = ArrayList<JSONObject>()
        for (i in keys.indices) {
            val act = ALIASES[keys[i].groupValues[1].lowercase()]
                ?: keys[i].groupValues[1].lowercase()
            if (act !in ACTIONS) continue
            // Each action key owns the text up to the next action key, so fields are attributed to
            // the nearest preceding action.
            val segEnd = if (i + 1 < keys.size) keys[i + 1].range.first else s.length
            val seg = s.substring(keys[i].range.last + 1, segEnd)
            if (act == "done") {
                // The spoken text runs to the end of the input; nothing after a
                // done is salvaged.
                val tail = s.substring(keys[i].range.last + 1)
                out += doneWith(salvageText(tail) ?: "", depth)
                break
            }
            val obj = JSONObject().put("action", act)
            STR_FIELD.findAll(seg).forEach {
                // The first occurrence of a field in the segment wins.
                if (!obj.has(it.groupValues[1])) obj.put(it.groupValues[1], it.groupValues[2])
            }
            ID_FIELD.find(seg)?.let { obj.put("id", it.groupValues[1].toInt()) }
            ON_FIELD.find(seg)?.let { obj.put("on", it.groupValues[1] == "true") }
            // free text may contain quotes; take everything after the text key
            if (act == "type" || act == "remember") {
                // STR_FIELD stops at the first inner quote; this takes everything after the key,
                // so it replaces a truncated text.
                salvageText(seg)?.let { obj.put("text", it) }
            }
            normalizeAction(obj, depth)?.let { out.addAll(it) }
        }
        return out
    }

    private fun salvageText(seg: String): String? {
        // Example: the segment `"text": "say \"hi\""}` yields `say "hi"`.
        val open = Regex(""""(?:text|response|answer|reply|message)"\s*:\s*"""").find(seg)
            ?: return null
        val raw = seg.substring(open.range.last + 1)
            .trimEnd().trimEnd('}', ']', ' ', '\n').trimEnd()
        val unquoted = if (raw.endsWith("\"")) raw.dropLast(1) else raw
        return unquoted.replace("\\\"", "\"").replace("\\n", " ").trim()
    }
}
