package com.dranotra.ingest

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.dranotra.Graph

/**
 * The notification listener: stores each posted notification's title and text in memory, with the
 * same exclusions and pause as [ScreenService].
 */
class NotifListener : NotificationListenerService() {

    override fun onListenerConnected() {
        connected = true
    }

    override fun onListenerDisconnected() {
        connected = false
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        val pkg = sbn?.packageName ?: return
        if (ScreenService.ignores(pkg, packageName)) return
        val extras = sbn.notification?.extras ?: return
        val text = listOfNotNull(
            extras.getCharSequence(Notification.EXTRA_TITLE),
            extras.getCharSequence(Notification.EXTRA_TEXT),
        ).joinToString("\n")
        Graph.memory.remember("notif:$pkg", text, sbn.postTime)
    }

    companion object {
        /** Whether the listener is connected (notification access on). */
        @Volatile var connected = false
    }
}
