/* Stand-in for MediaPipe's Embedding (com.google.mediapipe:tasks-text is not served): a float vector. */
package com.google.mediapipe.tasks.components.containers;

public final class Embedding {
    private final float[] floatEmbedding;

    private Embedding(float[] floatEmbedding) {
        this.floatEmbedding = floatEmbedding;
    }

    public static Embedding create(float[] floatEmbedding) {
        return new Embedding(floatEmbedding);
    }

    public float[] floatEmbedding() {
        return floatEmbedding;
    }
}
