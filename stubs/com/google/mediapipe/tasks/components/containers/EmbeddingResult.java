/* Stand-in for MediaPipe's EmbeddingResult (com.google.mediapipe:tasks-text is not served). */
package com.google.mediapipe.tasks.components.containers;

import java.util.List;

public final class EmbeddingResult {
    private final List<Embedding> embeddings;

    private EmbeddingResult(List<Embedding> embeddings) {
        this.embeddings = embeddings;
    }

    public static EmbeddingResult create(List<Embedding> embeddings) {
        return new EmbeddingResult(embeddings);
    }

    public List<Embedding> embeddings() {
        return embeddings;
    }
}
