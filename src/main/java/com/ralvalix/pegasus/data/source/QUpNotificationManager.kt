/*
 * Builds and posts high-priority system notifications on a single channel, each opening a chosen
 * screen when tapped. The channel is created once in the constructor on Android O and later. Each
 * specialised push method only picks a target intent, a notification id and a title, then hands
 * them to pushNotification, which wraps the intent in a PendingIntent and posts it. Ids are string
 * hash codes, so two pushes with the same key replace each other while different keys stack.
 */
package com.ralvalix.pegasus.data.source

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.data.model.Notification
import com.ralvalix.pegasus.data.model.book.Book
import com.ralvalix.pegasus.ui.book.detail.MyBookDetailActivity
import com.ralvalix.pegasus.ui.messages.MessagesActivity
import com.ralvalix.pegasus.ui.notification.NotificationActivity
import javax.inject.Inject
import javax.inject.Singleton

/** The app's system notifications, on one channel; a tap opens the screen the notification is about. */
@Singleton
class QUpNotificationManager @Inject constructor(private val context: Context) {
    /**
     * Serves both channel creation in init and posting in pushNotification.
     */
    private val manager = NotificationManagerCompat.from(context)

    init {
        // Channels exist only from API 26; on older versions the builder ignores the channel id
        // and uses the priority set on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID,
                context.getString(R.string.lib_notification_channel), NotificationManager.IMPORTANCE_HIGH))
        }
    }

    /** A booking changed; the tap opens its detail. One notification per booking, replaced by the next. */
    fun pushNotificationBook(book: Book, message: String) {
        // A book without an id falls back to the plain push, which opens the launch activity and
        // uses the message hash as its id.
        val bookId = book.bookId ?: return pushNotification(message)
        // The bookId hash is both the notification id and the PendingIntent request code, so a
        // newer push for the same booking replaces the older one along with its extras.
        pushNotification(message, Intent(context, MyBookDetailActivity::class.java).putExtra("bookId", bookId), bookId.hashCode())
    }

    /** The passenger was dropped off; [fromFcm] tells an FCM push from a socket one, both notified alike. */
    fun pushNotificationDrop(book: Book, message: String, fromFcm: Boolean) {
        pushNotificationBook(book, message)
    }

    fun pushNotificationInbox(notify: Notification, message: String) {
        val intent = Intent(context, NotificationActivity::class.java)
            .putExtra("new_inbox", notify)
            .putExtra("inboxId", notify._id ?: notify.id)
        // The key prefers _id over id for both the extra and the notification id; when both are
        // null the key hashes to 0.
        pushNotification(message, intent, (notify._id ?: notify.id).hashCode())
    }

    fun pushNotificationChat(bookId: String, message: String) {
        val intent = Intent(context, MessagesActivity::class.java).putExtra("bookId", bookId)
        // The "chat" prefix gives a different id from the booking notification for the same
        // bookId, so a chat message does not replace the status notification.
        pushNotification(message, intent, "chat$bookId".hashCode(), context.getString(R.string.lib_new_chat))
    }

    /** Without an [intent] the tap opens the app. */
    fun pushNotification(message: String, intent: Intent? = null, id: Int = message.hashCode(),
                         title: String = context.getString(R.string.app_name)) {
        // When the package has no launch intent, nothing is posted.
        val target = (intent ?: context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // With the same request code, FLAG_UPDATE_CURRENT overwrites the extras of an earlier
        // PendingIntent; FLAG_IMMUTABLE is mandatory for apps targeting API 31 and later.
        val pending = PendingIntent.getActivity(context, id, target,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        // Posting again with an id that is already shown replaces that notification.
        manager.notify(id, notification)
    }

    companion object {
        const val CHANNEL_ID = "bookings"
    }
}
