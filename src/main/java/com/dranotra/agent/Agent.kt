package com.dranotra.agent

import com.dranotra.BuildConfig
import com.dranotra.Config
import com.dranotra.ingest.ScreenService
import com.dranotra.llm.LlmEngine
import com.dranotra.llm.LlmTaskRestart
import com.dranotra.memory.Hit
import com.dranotra.memory.MemoryStore
import com.dranotra.memory.SensitiveFilter
import com.dranotra.util.ActionLog
import kotlinx.coroutines.coroutineScope
import org.json.JSONArray
import org.json.JSONObject
import kotlin.jvm.internal.Ref

/**
 * The agent: [handle] runs [HandleUtterance], which tries five stages in order — one-step commands
 * without the LLM, answers from the user's own memory, general answers spoken sentence by
 * sentence, an offer to run a close saved routine, and a step-by-step plan over the screen.
 */
class Agent(private val llm: LlmEngine, private val memory: MemoryStore, private val executor: Executor) {

    suspend fun handle(utterance: String, io: AgentIO): String =
        coroutineScope { HandleUtterance(utterance, this@Agent, io).invoke(this) }

    /** Warms the plan and answer conversations so the first request starts sooner. */
    fun prewarm() {
        if (Config.LLM_PREWARM_ON_OPEN) llm.prewarm(PLAN_SYSTEM, ANSWER_SYSTEM)
    }

    // ---- stage 1: one-step commands ----------------------------------------------------------

    /** Saved routines by name, "remember …", "open <app>", toggles, back and home; null for anything else. */
    suspend fun fastPath(text: String, io: AgentIO): String? {
        // "run my thing" replays the routine "my thing" as well as one named "run my thing".
        val routine = listOf(text, text.replace(RUN_PREFIX, ""))
            .firstNotNullOfOrNull { name -> memory.macro(name)?.let { name to it } }
        if (routine != null) {
            if (!FastPathRoutineConfirm(io)("Run your routine \"${routine.first}\"?")) return null
            return replay(routine.first, routine.second, io)
        }
        REMEMBER.find(text)?.let {
            memory.rememberFact(it.groupValues[1])
            return "Okay, I'll remember that."
        }
        OPEN.find(text)?.let {
            val name = it.groupValues[1]
            val app = when (val m = AppMatcher.match(name, BuildConfig.APPLICATION_ID, executor.apps())) {
                AppMatcher.Match.None -> return null
                AppMatcher.Match.Self -> return "That's me, ${Config.appName()}: I'm already here."
                is AppMatcher.Match.Found -> m
            }
            // A guess from a loose tier is asked about; a "no" leaves the request to the later stages.
            if (loose(name, app) && !FastPathOpenConfirm(io)("Open ${app.label}?")) return null
            if (SensitiveFilter.isExcluded(app.pkg) &&
                !FastPathSensitiveConfirm(io)("${app.label} is a sensitive app. Open it anyway?")
            ) return "Okay, I won't open it."
            return executor.run(openStep(app.pkg))
        }
        TOGGLE.find(text)?.let {
            val on = it.groupValues[1] == "on"
            val what = it.groupValues[2]
            // Switching the connection off can cut the user off, so it is asked about first.
            if (!on && what != "flashlight" && !FastPathToggleConfirm(io)("Turn $what off?")) return "Okay, I left it on."
            return executor.run(JSONObject().put("action", "toggle").put("what", what).put("on", on))
        }
        if (text == "go back") return executor.run(JSONObject().put("action", "back"))
        if (text == "go home") return executor.run(JSONObject().put("action", "home"))
        return null
    }

    // ---- stage 2: the user's own life ------------------------------------------------------

    /** A first-person question answered from memory: exact hits first, then hybrid recall. */
    suspend fun personalMemoryAnswer(text: String): String? {
        if (!isQuestion(text) || !FIRST_PERSON.containsMatchIn(text)) return null
        val subject = text.split(NON_WORD).filter { it.isNotEmpty() && it !in FILLER }.joinToString(" ")
        val hits = (memory.recallExact(subject) + memory.recall(text))
            .distinctBy { it.id }
            .sortedWith(RelevantToFactComparator())
            .take(Config.MEMORIES_IN_PROMPT)
        if (hits.isEmpty()) return null
        val prompt = "Memories:\n" + memoryLines(hits) + "\n\nQuestion: $text"
        return llm.generate(ANSWER_SYSTEM, prompt, Config.LLM_ANSWER_MAX_TOKENS).trim()
    }

    // ---- stage 3: any other question -------------------------------------------------------

    /** Streams the model's answer to [AgentIO.onSpeakChunk]; an action reply other than done → null. */
    suspend fun generalAnswer(text: String, io: AgentIO): String? {
        if (!isQuestion(text)) return null
        val spokenEnd = Ref.IntRef()
        val firstSpoken = Ref.BooleanRef()
        val raw = llm.generateStream(
            ANSWER_SYSTEM, text, Config.LLM_ANSWER_MAX_TOKENS, Config.LLM_PREFIX_REUSE,
            GeneralAnswerRaw(spokenEnd, firstSpoken, System.currentTimeMillis(), io),
        )
        val lstripped = raw.trimStart()
        // The model wants to act: only a done is an answer, anything else is left to the plan.
        val answer = if (lstripped.startsWith("{") || lstripped.startsWith("```")) {
            ActionParser.parse(raw)?.actions?.firstOrNull()
                ?.takeIf { it.optString("action") == "done" }?.optString("text") ?: return null
        } else raw
        // Whatever was not spoken while streaming (the last sentence, or a done's text) goes now.
        val rest = answer.substring(spokenEnd.element).trim()
        if (rest.isNotEmpty()) io.onSpeakChunk(rest, !firstSpoken.element)
        return answer.trim()
    }

    // ---- stage 4: a close saved routine ----------------------------------------------------

    suspend fun offerRoutine(text: String, io: AgentIO): String? {
        val name = memory.closeMacro(text) ?: return null
        val steps = memory.macro(name) ?: return null
        return if (io.confirm("Run your routine \"$name\"?")) replay(name, steps, io) else null
    }

    /** Runs a saved routine's steps through the Executor; its results, joined, are the reply. */
    private suspend fun replay(name: String, steps: JSONArray, io: AgentIO): String {
        val confirm = ReplayConfirm(io)
        ActionLog.add("replay: $name")
        val said = ArrayList<String>()
        for (i in 0 until steps.length()) {
            val a = steps.getJSONObject(i)
            if (a.optString("action") == "tap") executor.target(a)?.let { el ->
                refuseTap(el, name, confirm)?.let { said += it; return said.joinToString(" ") }
            }
            said += executor.run(a)
        }
        return said.joinToString(" ")
    }

    // ---- stage 5: the plan -----------------------------------------------------------------

    /** Asks the model for one step at a time over the current screen, at most [Config.MAX_STEPS]. */
    suspend fun plan(text: String, io: AgentIO): String {
        val confirm = PlanConfirm(io)
        val memories = memory.recall(text, Config.MEMORIES_IN_PROMPT)
        val history = ArrayList<String>()
        // The device actions done so far, as a routine would replay them.
        val steps = JSONArray()
        var task = llm.beginTask(PLAN_SYSTEM)
        try {
            for (step in 1..Config.MAX_STEPS) {
                if (step > 1 && task && llm.shouldRefreshTask()) {
                    llm.endTask()
                    task = llm.beginTask(PLAN_SYSTEM)
                }
                val prompt = planPrompt(text, history, memories)
                val raw = if (!task) llm.generate(PLAN_SYSTEM, prompt, Config.LLM_MAX_OUTPUT_TOKENS)
                else try {
                    llm.taskSend(prompt)
                } catch (e: LlmTaskRestart) {
                    // The conversation was replaced: the prompt carries the whole state, so send it again.
                    llm.taskSend(prompt)
                }
                ActionLog.add("plan step $step: ${raw.trim()}")
                val actions = ActionParser.parse(raw, allowPlain = true)?.actions
                if (actions == null) {
                    history += "$step. (no action) → Reply with one action object."
                    continue
                }
                val results = ArrayList<String>()
                for (a in actions) {
                    val result = when (a.optString("action")) {
                        "done" -> {
                            if (steps.length() > 0 &&
                                PlanResultConfirm(io)("Keep these steps as a routine? Say \"$text\" to run it again.")
                            ) memory.saveMacro(text, steps)
                            return a.optString("text")
                        }
                        "recall" -> memory.recall(a.optString("query"), Config.MEMORIES_IN_PROMPT)
                            .let { if (it.isEmpty()) "Nothing found." else "Found:\n" + memoryLines(it) }
                        "remember" -> {
                            memory.rememberFact(a.optString("text"))
                            "Remembered."
                        }
                        "open_app" -> {
                            val name = a.optString("name")
                            when (val m = AppMatcher.match(name, BuildConfig.APPLICATION_ID, executor.apps())) {
                                AppMatcher.Match.None -> "No app called \"$name\"."
                                AppMatcher.Match.Self -> "That is this assistant itself."
                                is AppMatcher.Match.Found -> {
                                    if (SensitiveFilter.isExcluded(m.pkg))
                                        return "I can't open ${m.label}: it's a sensitive app."
                                    if (loose(name, m) && !PlanOpenResConfirm(io)("Open ${m.label} for \"$name\"?"))
                                        return "Okay, I stopped."
                                    val open = openStep(m.pkg)
                                    steps.put(open)
                                    executor.run(open)
                                }
                            }
                        }
                        else -> {
                            var saved = a
                            if (a.optString("action") == "tap") executor.target(a)?.let { el ->
                                refuseTap(el, text, confirm)?.let { return it }
                                // Ids last one screen; a routine finds the element again by its text.
                                if (el.text.isNotEmpty()) saved = JSONObject().put("action", "tap").put("text", el.text)
                            }
                            steps.put(saved)
                            executor.run(a)
                        }
                    }
                    results += "$a → $result"
                }
                history += "$step. " + results.joinToString("\n")
            }
            return "I couldn't finish that in ${Config.MAX_STEPS} steps."
        } finally {
            llm.endTask()
        }
    }

    private fun planPrompt(task: String, history: List<String>, memories: List<Hit>): String {
        val screen = executor.readScreen()
        return buildString {
            append("Task: ").append(task).append('\n')
            if (history.isNotEmpty())
                append("Done so far:\n").append(history.takeLast(Config.HISTORY_KEEP_STEPS).joinToString("\n")).append('\n')
            if (memories.isNotEmpty()) append("Memories:\n").append(memoryLines(memories)).append('\n')
            if (screen == null) append("Screen: unknown (screen control is off)\n")
            else {
                append("Screen (").append(screen.pkg).append("):\n")
                for (el in screen.elements.take(Config.SCREEN_ELEMENTS_IN_PROMPT)) {
                    append('[').append(el.id).append("] ")
                    append(el.text.ifEmpty { el.resId.substringAfterLast('/') }.take(Config.ELEMENT_TEXT_CHARS))
                    if (el.clickable) append(" (tap)")
                    if (el.editable) append(" (edit)")
                    append('\n')
                }
            }
        }.take(Config.MAX_PROMPT_CHARS - PLAN_SYSTEM.length)
    }

    // ---- shared ----------------------------------------------------------------------------

    /**
     * Null when the tap on [el] may go ahead; else the reply that ends the request: a blocked tap
     * is refused, and a destructive one the request named is asked about first.
     */
    private suspend fun refuseTap(el: ScreenService.Element, request: String, confirm: suspend (String) -> Boolean): String? {
        val screen = executor.lastScreen ?: return null
        val wipeDialog = screen.elements.any { it.id != el.id && it.text.contains("wipe", true) }
        if (AppMatcher.isBlockedDestructive(el.text, el.resId, screen.pkg, BuildConfig.APPLICATION_ID, wipeDialog, request))
            return "I won't tap \"${el.text}\" for you: it could erase your data or this assistant's."
        val destructive = AppMatcher.DESTRUCTIVE_HARD.containsMatchIn(el.text) ||
            AppMatcher.DESTRUCTIVE_HARD.containsMatchIn(el.resId)
        if (destructive && !confirm("Tap \"${el.text}\"? This can't be undone.")) return "Okay, I stopped."
        return null
    }

    /** True when [m] came from a loose tier, not an exact package or label. */
    private fun loose(query: String, m: AppMatcher.Match.Found): Boolean {
        val q = query.trim()
        return !q.equals(m.pkg, true) && !q.equals(m.label.trim(), true)
    }

    private fun openStep(pkg: String) = JSONObject().put("action", "open_app").put("name", pkg)

    private fun memoryLines(hits: List<Hit>) =
        hits.joinToString("\n") { "- " + it.text.replace('\n', ' ').take(Config.MEMORY_CHARS_IN_PROMPT) }

    private fun isQuestion(text: String) = text.endsWith("?") || QUESTION.containsMatchIn(text)

    companion object {
        val SENTENCE_END = Regex("[.!?](\\s|$)")

        private val RUN_PREFIX = Regex("^(?:run|do|repeat|replay)\\s+")
        private val REMEMBER = Regex("^remember (?:that )?(.+)")
        private val OPEN = Regex("^(?:open|launch|start) (?:the )?(.+?)(?: app)?$")
        private val TOGGLE = Regex("^turn (on|off) (?:the )?(wifi|bluetooth|flashlight)$")
        private val QUESTION = Regex(
            "^(?:what|what's|whats|who|who's|whose|when|where|why|how|which|is|are|am|was|were|do|does|did" +
                "|can|could|will|would|should|have|has|tell me|explain)\\b"
        )
        private val FIRST_PERSON = Regex("\\b(?:i|my|me|mine|myself)\\b")
        private val NON_WORD = Regex("[^\\p{L}\\p{N}']+")
        /** Words a question wraps its subject in; the rest must all appear in an exact hit. */
        private val FILLER = setOf(
            "what", "what's", "whats", "who", "who's", "whose", "when", "where", "why", "how", "which",
            "is", "are", "am", "was", "were", "do", "does", "did", "can", "could", "will", "would", "should",
            "have", "has", "had", "i", "my", "me", "mine", "myself", "the", "a", "an", "of", "to", "tell",
            "remind", "please", "you",
        )

        /** What each action takes, for the plan's system prompt. */
        private val FIELDS = mapOf(
            "done" to "text", "open_app" to "name", "tap" to "id or text", "type" to "text, id",
            "scroll" to "dir: up|down", "toggle" to "what: wifi|bluetooth|flashlight, on: true|false",
            "wait" to "seconds", "recall" to "query", "remember" to "text",
        )

        val PLAN_SYSTEM =
            "You operate an Android phone for its owner, one step at a time. Each message gives the task, " +
                "the steps done so far with their results, memories and the current screen, its elements " +
                "listed as [id] text. Reply with exactly one JSON object and nothing else, for example " +
                "{\"action\":\"tap\",\"id\":3}. Actions: " +
                ActionParser.ACTIONS.joinToString(", ") { "$it(${FIELDS[it].orEmpty()})" } +
                ". When the task is complete, or it is a question you can answer, reply " +
                "{\"action\":\"done\",\"text\":\"<a short spoken reply>\"}."

        val ANSWER_SYSTEM =
            "You answer the phone owner's questions in one or two short spoken sentences of plain text. " +
                "When memories are given, answer from them. If the request needs an action on the phone " +
                "instead, reply only with an action object such as {\"action\":\"open_app\",\"name\":\"Clock\"}."
    }
}
