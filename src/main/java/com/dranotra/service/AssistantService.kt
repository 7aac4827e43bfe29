package com.dranotra.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/** SKELETON */
class AssistantService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        @Volatile var running = false
        fun start(ctx: Context) {}
        fun stop(ctx: Context) {}
    }
}
