package com.google.mediapipe.tasks.text.textembedder;

import com.google.mediapipe.tasks.components.containers.EmbeddingResult;

final class AutoValue_TextEmbedderResult extends TextEmbedderResult {

  private final EmbeddingResult embeddingResult;

  private final long timestampMs;

  AutoValue_TextEmbedderResult(EmbeddingResult embeddingResult, long timestampMs) {
    // Rejecting null lets equals and hashCode dereference embeddingResult unchecked.
    if (embeddingResult == null) {
      throw new NullPointerException("Null embeddingResult");
    }
    this.embeddingResult = embeddingResult;
    this.timestampMs = timestampMs;
  }

  @Override
  public EmbeddingResult embeddingResult() {
    return embeddingResult;
  }

  @Override
  public long timestampMs() {
    return timestampMs;
  }

  @Override
  public String toString() {
    return "TextEmbedderResult{"
        + "embeddingResult=" + embeddingResult + ", "
        + "timestampMs=" + timestampMs
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof TextEmbedderResult) {
      TextEmbedderResult that = (TextEmbedderResult) o;
      // Compares through accessors, so any TextEmbedderResult with equal fields is equal.
      return (this.embeddingResult.equals(that.embeddingResult()))
           && (this.timestampMs == that.timestampMs());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= embeddingResult.hashCode();
    h$ *= 1000003;
    // Folds the 64-bit timestamp into the int hash by XORing its high and low halves, so bits
    // above 31 still count.
    h$ ^= (timestampMs >>> 32) ^ timestampMs;
    return h$;
  }

}
