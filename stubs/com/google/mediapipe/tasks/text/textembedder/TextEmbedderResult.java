/* Stand-in for MediaPipe's TextEmbedderResult (com.google.mediapipe:tasks-text is not served). */
package com.google.mediapipe.tasks.text.textembedder;

import com.google.mediapipe.tasks.components.containers.EmbeddingResult;

public abstract class TextEmbedderResult {
    static TextEmbedderResult create(EmbeddingResult embeddingResult, long timestampMs) {
        return new AutoValue_TextEmbedderResult(embeddingResult, timestampMs);
    }

    public abstract EmbeddingResult embeddingResult();

    public abstract long timestampMs();
}
