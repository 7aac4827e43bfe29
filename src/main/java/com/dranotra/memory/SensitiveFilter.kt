package com.dranotra.memory

import com.dranotra.Config

/**
 * Built-in, always-on guardrails.
 *  1) Sensitive-source exclusion  — packages whose content is NEVER ingested.
 *  2) Sensitive-value redaction   — secrets scrubbed from text BEFORE it is stored.
 */
object SensitiveFilter {

    /**
     * The package name is lowercased first, so keywords only match if they are lowercase too; a
     * keyword excludes any package whose name contains it.
     */
    fun isExcluded(pkg: String): Boolean {
        val p = pkg.lowercase()
        return p in Config.EXCLUDED_PACKAGES || Config.EXCLUDED_KEYWORDS.any { p.contains(it) }
    }

    private val CARD = Regex("""\b\d(?:[ -]?\d){12,18}\b""")            // PAN-like
    private val SSN = Regex("""\b\d{3}-\d{2}-\d{4}\b""")
    private val SECRET_KV = Regex("""(?i)\b(password|passwd|passcode|pin|secret|api[_ ]?key|token)\b\s*(?:is\s*[:=]?|[:=])\s*\S+""")
    private val OTP_LINE = Regex("""(?i)(code|otp|verification|verify|one[- ]time|2fa|passcode|security)""")
    private val DIGITS = Regex("""\b\d{4,8}\b""")

    fun redact(text: String): String {
        var t = text
        // Cards run first so a Luhn-valid number is replaced whole before the line pass could mask
        // its digit groups; a failing run is left as is.
        t = CARD.replace(t) { m -> if (luhn(m.value)) "[card number removed]" else m.value }
        t = SSN.replace(t, "[id number removed]")
        // Keeps the keyword and drops the value: "password: abc" becomes "password [removed]".
        t = SECRET_KV.replace(t) { m -> "${m.groupValues[1]} [removed]" }
        // OTP / 2FA code: mask bare digit runs on a line that talks about a code.
        t = t.lineSequence().joinToString("\n") { line ->
            if (OTP_LINE.containsMatchIn(line)) DIGITS.replace(line, "[code removed]") else line
        }
        return t
    }

    /** Luhn checksum — only redact numbers that are actually card-shaped, not any 13-digit id. */
    private fun luhn(s: String): Boolean {
        val digits = s.filter { it.isDigit() }
        if (digits.length !in 13..19) return false
        var sum = 0; var alt = false
        for (i in digits.length - 1 downTo 0) {
            var n = digits[i] - '0'
            // A doubled digit above 9 loses 9, so 8 gives 16, which counts as 7.
            if (alt) { n *= 2; if (n > 9) n -= 9 }
            sum += n; alt = !alt
        }
        return sum % 10 == 0
    }
}
