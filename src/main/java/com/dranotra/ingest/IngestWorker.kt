package com.dranotra.ingest

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** SKELETON */
class IngestWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result = Result.success()
}
