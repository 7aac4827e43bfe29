package com.dranotra.agent

import com.dranotra.memory.Hit

import java.util.Comparator

import kotlin.comparisons.compareValues

/**
 * Sorts hits so that those whose source is "fact" come first.
 */
class RelevantToFactComparator : Comparator<Hit> {
    override fun compare(h1: Hit, h2: Hit): Int {
        // Swapped arguments put true first, and other hits compare equal, so a stable sort keeps
        // their order.
        return compareValues(h2.source == "fact", h1.source == "fact")
    }
}
