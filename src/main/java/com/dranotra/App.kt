package com.dranotra

import android.app.Application
import android.content.Context
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.dranotra.ingest.IngestWorker
import com.dranotra.util.ActionLog
import java.util.concurrent.TimeUnit

/**
 * Process start: wire the shared [Graph] with the application context, start the action log, and
 * schedule background ingestion.
 */
open class App : Application(), Configuration.Provider {
    // On-demand WorkManager initialisation (no androidx.startup needed).
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // Must come first: Graph's lazy members and Prefs read Graph.app and fail until it is set.
        Graph.app = this
        ActionLog.init(this)
        // Content re-index every 6h, only while charging. KEEP so a re-schedule doesn't reset the
        // period.
        val work = PeriodicWorkRequest.Builder(IngestWorker::class.java, 6, TimeUnit.HOURS)
            .setConstraints(Constraints.Builder().setRequiresCharging(true).build())
            .build()
        // The unique name "ingest" keeps at most one periodic ingestion job across app launches.
        WorkManager.getInstance(this)
            .enqueueUniquePeriodicWork("ingest", ExistingPeriodicWorkPolicy.KEEP, work)
    }
}
