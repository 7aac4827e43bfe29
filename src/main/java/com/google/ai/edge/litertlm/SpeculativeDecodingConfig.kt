/*
 * Holds an optional speculative decoding mode, null by default.
 */
package com.google.ai.edge.litertlm

data class SpeculativeDecodingConfig(
  val mode: SpeculativeDecodingMode? = null,
)
