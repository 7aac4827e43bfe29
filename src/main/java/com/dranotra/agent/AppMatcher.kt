package com.dranotra.agent

/**
 * Pure app-resolution + safety helpers (no Android deps → fully unit-testable).
 *
 * The resolver never substitutes the agent's own app for the app the user
 * named, and every decision here is made over plain data.
 */
object AppMatcher {

    sealed class Match {
        data class Found(val label: String, val pkg: String) : Match()
        data object None : Match()
        /** The query names the agent itself; it is never offered as a
         *  substitute target. */
        data object Self : Match()
    }

    /**
     * Escaping makes labels such as "c++" literal; a boundary is a string edge or any char that
     * isn't a Unicode letter or digit.
     */
    private fun wholeWord(q: String) =
        Regex("(?:^|[^\\p{L}\\p{N}])" + Regex.escape(q) + "(?:$|[^\\p{L}\\p{N}])")
    private fun wordStart(q: String) =
        Regex("(?:^|[^\\p{L}\\p{N}])" + Regex.escape(q))

    /** A query that names OUR OWN agent — exact match on the package or the
     *  label only. */
    fun isSelfQuery(query: String, ownPkg: String, ownLabel: String?): Boolean {
        val q = query.trim().lowercase()
        if (q.isEmpty()) return false
        if (q == ownPkg.lowercase()) return true
        val lab = ownLabel?.trim()?.lowercase()
        if (!lab.isNullOrBlank() && q == lab) return true
        return false
    }

    /**
     * Resolve [query] to an installed user app.
     *  - self-query → [Match.Self],
     *  - the agent itself is excluded from every tier,
     *  - never a substring of a long unrelated label mid-word.
     */
    fun match(query: String, ownPkg: String, apps: List<Pair<String, String>>): Match {
        val q = query.trim().lowercase()
        if (q.isEmpty()) return Match.None
        // The own label comes from the app list; if the own package is absent it is null and only
        // the package can mark a self-query.
        if (isSelfQuery(q, ownPkg, apps.find { it.second == ownPkg }?.first)) return Match.Self
        // Dropping the own package here keeps every tier below from ever returning the agent.
        val cand = apps.filter { it.second != ownPkg }
        // 1. EXACT package
        cand.firstOrNull { it.second.lowercase() == q }?.let { return Match.Found(it.first, it.second) }
        // 2. EXACT label ("Камера" ≠ "Камера 360", "Chrome" ≠ "Chrome Beta")
        cand.firstOrNull { it.first.trim().lowercase() == q }?.let { return Match.Found(it.first, it.second) }
        // 3. whole-word label inside the query, len ≥ 2
        cand.firstOrNull { val lab = it.first.trim().lowercase(); lab.length >= 2 && wholeWord(lab).containsMatchIn(q) }
            ?.let { return Match.Found(it.first, it.second) }
        // 4. whole-word query inside the label ("настройки" → "Настройки системы")
        if (q.length >= 2)
            cand.firstOrNull { val lab = it.first.trim().lowercase(); lab.length >= 2 && wholeWord(q).containsMatchIn(lab) }
                ?.let { return Match.Found(it.first, it.second) }
        // 5. word-start prefix on either side, len ≥ 3 ("мед" → "Медиафайлы")
        if (q.length >= 3)
            // Tiers run in order and the first hit wins, so within a tier the order of apps
            // decides ties.
            cand.firstOrNull {
                val lab = it.first.trim().lowercase(); lab.length >= 3 &&
                    (lab.startsWith(q) || wordStart(q).containsMatchIn(lab) || wordStart(lab).containsMatchIn(q))
            }?.let { return Match.Found(it.first, it.second) }
        return Match.None
    }

    /** Hard destructive tokens a model may NOT click without that word in the
     *  user's request; "uninstall foo" still passes via the request. */
    val DESTRUCTIVE_HARD = Regex(
        "(?i)\\b(wipe memory|wipe|factory(?: data)? reset|erase all|erase data|erase everything" +
        "|format|delete all|clear all data|clear data|reset (?:phone|device|all settings)" +
        "|remove account|uninstall)\\b"
    )

    /** block click-based destructive actions unless the user asked by name. */
    fun isBlockedDestructive(
        elText: String, elRes: String, screenPkg: String, ownPkg: String,
        screenHasWipeDialog: Boolean, userRequest: String,
    ): Boolean {
        // OWN window: always block AI clicks (anything tappable here is the
        // agent's own UI).
        if (screenPkg == ownPkg) return true
        // The element's resource id is checked too, so an unlabeled destructive button still
        // counts.
        val text = DESTRUCTIVE_HARD.containsMatchIn(elText) || DESTRUCTIVE_HARD.containsMatchIn(elRes)
        val contextual = screenHasWipeDialog && elText.trim().equals("wipe", true)
        if (!text && !contextual) return false
        // The block lifts only when the request names a hard word the element itself carries (a
        // token's first word, so "factory reset" covers "Factory data reset"): "uninstall foo"
        // permits "Uninstall", not a "clear data" click.
        fun words(s: String) = DESTRUCTIVE_HARD.findAll(s).map { it.value.substringBefore(' ').lowercase() }.toSet()
        return (words(elText) + words(elRes)).none { it in words(userRequest) }
    }

    /** Find an app referenced BY NAME inside a request (whole-word,
     *  ≥3 chars, longest label first: "удали Chrome и очисти телефон" → Chrome,
     *  not Телефон). */
    fun findInRequest(
        request: String, ownPkg: String, apps: List<Pair<String, String>>,
    ): Pair<String, String>? {
        val r = request.trim().lowercase()
        // Longest matching label wins; on equal length the earlier app is kept, and no match gives
        // null.
        return apps.asSequence()
            .filter { it.second != ownPkg }
            .map { it to it.first.trim().lowercase() }
            .filter { it.second.length >= 3 && wholeWord(it.second).containsMatchIn(r) }
            .maxByOrNull { it.second.length }
            ?.first
    }
}
