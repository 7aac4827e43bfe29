package com.dranotra.ingest

import android.app.Notification
import android.os.Process
import android.service.notification.StatusBarNotification
import com.dranotra.Graph
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Job 13, notifications: connect state, a posted notification stored, none from a banking app. */
@RunWith(RobolectricTestRunner::class)
class NotifListenerTest {
    @Test
    fun storesNotifications() {
        val l = Robolectric.setupService(NotifListener::class.java)
        l.onListenerConnected()
        assertTrue(NotifListener.connected)
        fun post(pkg: String, text: String) = l.onNotificationPosted(StatusBarNotification(pkg, pkg, 1, null, 0, 0,
            Notification.Builder(l, "c").setContentTitle("Anna Berg").setContentText(text).build(),
            Process.myUserHandle(), null, 5L))
        post("com.example.mail", "The boiler invoice arrived")
        post("com.example.mybank", "Your salary arrived")
        assertEquals(listOf("notif:com.example.mail"), Graph.memory.recallExact("arrived").map { it.source })
        assertEquals("Anna Berg\nThe boiler invoice arrived", Graph.memory.recallExact("boiler")[0].text)
        l.onListenerDisconnected()
        assertFalse(NotifListener.connected)
    }
}
