package com.dranotra.memory

import android.content.Context
import com.dranotra.Config
import com.google.mediapipe.tasks.text.textembedder.TextEmbedder
import kotlin.math.sqrt

/** Text → unit-length vector with MediaPipe's TextEmbedder; null while the model file is absent. */
class Embedder(private val context: Context) {
    private var embedder: TextEmbedder? = null

    @Synchronized
    fun embed(text: String): FloatArray? {
        val file = Config.embedderFile(context)
        if (!file.isFile) return null
        val e = embedder ?: TextEmbedder.createFromFile(context, file).also { embedder = it }
        val v = e.embed(text).embeddingResult().embeddings()[0].floatEmbedding()
        val norm = sqrt(v.sumOf { it.toDouble() * it }).toFloat()
        return if (norm > 0f) FloatArray(v.size) { v[it] / norm } else v
    }
}
