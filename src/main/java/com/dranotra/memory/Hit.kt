package com.dranotra.memory

/** One remembered chunk, as recall returns it. */
data class Hit(val id: Long, val source: String, val ts: Long, val text: String)
