// Stand-in for androidx.core.app.NotificationCompat, which Maven Central does not serve: its
// Builder hands each call on to android.app.Notification.Builder.
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

object NotificationCompat {
    const val PRIORITY_LOW = Notification.PRIORITY_LOW

    class Builder(context: Context, channelId: String) {
        /**
         * Notification.Builder(context, channelId) exists only from API 26, so unlike
         * NotificationCompat this stub needs API 26 or newer.
         */
        private val builder = Notification.Builder(context, channelId)

        fun setContentTitle(title: CharSequence) = apply { builder.setContentTitle(title) }
        fun setContentText(text: CharSequence) = apply { builder.setContentText(text) }
        fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }
        fun setOngoing(ongoing: Boolean) = apply { builder.setOngoing(ongoing) }
        fun setPriority(priority: Int) = apply { builder.setPriority(priority) }
        fun setContentIntent(intent: PendingIntent) = apply { builder.setContentIntent(intent) }
        fun addAction(icon: Int, title: CharSequence, intent: PendingIntent) = apply { builder.addAction(icon, title, intent) }
        fun build(): Notification = builder.build()
    }
}
