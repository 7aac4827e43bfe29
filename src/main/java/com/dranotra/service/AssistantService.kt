package com.dranotra.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import com.dranotra.Config
import com.dranotra.Graph
import com.dranotra.R
import com.dranotra.agent.AgentIO
import com.dranotra.util.ActionLog
import com.dranotra.voice.Ears
import com.dranotra.voice.Mouth
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The voice assistant: a foreground (microphone) service that waits for the wake phrase, beeps,
 * listens for a command, hands it to the agent and speaks the reply. Yes/no questions are asked
 * by voice. A failure of [Ears] (e.g. no speech model) is logged and stops the service.
 */
class AssistantService : Service() {

    /** Main-thread scope, as in MainActivity; onDestroy cancels it, which ends the loop. */
    private val scope = MainScope()
    private var loop: Job? = null
    private lateinit var ears: Ears
    private lateinit var mouth: Mouth

    /** Voice frontend for the agent: questions are spoken and answered with "yes" or "no". */
    private inner class VoiceIO : AgentIO {
        /** Set once a sentence of the reply was queued, so the reply isn't spoken twice. */
        var streamed = false

        override suspend fun confirm(question: String): Boolean {
            mouth.speak(question)
            return ears.listen(Config.LISTEN_TIMEOUT_MS, "[\"yes\", \"no\", \"[unk]\"]") == "yes"
        }

        override suspend fun onSpeakChunk(text: String, flush: Boolean) {
            streamed = true
            mouth.enqueue(text, flush)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        ears = Ears(this)
        mouth = Mouth(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        running = true
        // A repeated start while the loop runs keeps the one loop.
        if (loop == null) loop = scope.launch { listenLoop() }
        return START_STICKY
    }

    private suspend fun listenLoop() {
        try {
            while (scope.isActive) {
                ears.awaitWake()
                mouth.beep()
                if (Config.LLM_PREWARM_ENGINE_ON_WAKE) scope.launch {
                    delay(Config.LLM_PREWARM_DELAY_MS)
                    Graph.agent.prewarm()
                }
                val text = ears.listen(Config.LISTEN_TIMEOUT_MS)
                if (text.isEmpty()) continue
                val io = VoiceIO()
                val reply = Graph.agent.handle(text, io)
                if (!io.streamed) mouth.speak(reply)
                mouth.awaitAll()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ActionLog.add("assistant stopped: ${e.message}")
            stopSelf()
        }
    }

    private fun notification(): Notification {
        val nm = checkNotNull(getSystemService(NotificationManager::class.java))
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "Assistant", NotificationManager.IMPORTANCE_LOW),
        )
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Listening for \"${Config.WAKE_PHRASE}\"")
            .setOngoing(true)
            .build()
    }

    override fun onDestroy() {
        scope.cancel()
        mouth.shutdown()
        running = false
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "assistant"
        private const val NOTIFICATION_ID = 1

        /** True from the first start command until the service is destroyed. */
        @Volatile var running = false

        fun start(ctx: Context) {
            ctx.startForegroundService(Intent(ctx, AssistantService::class.java))
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, AssistantService::class.java))
        }
    }
}
