package com.dranotra.ingest

import android.service.notification.NotificationListenerService

/** SKELETON */
class NotifListener : NotificationListenerService() {
    companion object {
        @Volatile var connected = false
    }
}
