/*
 * Stand-in for MediaPipe's TextEmbedder (com.google.mediapipe:tasks-text is not served). It is made
 * from a model file that must exist, but runs no neural network: the embedding is a hashed bag of
 * the text's words (each lower-cased word adds 1 to one of DIMENSIONS slots), so texts that share
 * words lie close.
 */
package com.google.mediapipe.tasks.text.textembedder;

import android.content.Context;
import com.google.mediapipe.tasks.components.containers.Embedding;
import com.google.mediapipe.tasks.components.containers.EmbeddingResult;
import java.io.File;
import java.util.Collections;
import java.util.Locale;

public final class TextEmbedder {
    private static final int DIMENSIONS = 256;

    private TextEmbedder() {}

    public static TextEmbedder createFromFile(Context context, File modelFile) {
        if (!modelFile.isFile()) throw new IllegalArgumentException("model file not found: " + modelFile);
        return new TextEmbedder();
    }

    public TextEmbedderResult embed(String text) {
        float[] vector = new float[DIMENSIONS];
        for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) vector[Math.floorMod(word.hashCode(), DIMENSIONS)] += 1f;
        }
        EmbeddingResult result = EmbeddingResult.create(Collections.singletonList(Embedding.create(vector)));
        return TextEmbedderResult.create(result, System.currentTimeMillis());
    }
}
