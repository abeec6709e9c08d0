package com.ralvalix.pegasus.data.source

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationManagerCompat
import com.mivitra.lib.library.BusProvider
import com.mivitra.lib.library.util.NumberUtils
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.data.model.Notification
import com.ralvalix.pegasus.data.model.book.Book
import com.ralvalix.pegasus.data.model.book.Message
import com.ralvalix.pegasus.data.network.response.BookCancelResponse
import com.ralvalix.pegasus.data.network.response.BookCompletedResponse
import com.ralvalix.pegasus.data.network.response.BookDispatchTimeOutResponse
import com.ralvalix.pegasus.data.network.response.BookDriverAcceptResponse
import com.ralvalix.pegasus.data.network.response.BookDriverArrivedResponse
import com.ralvalix.pegasus.data.network.response.BookIncidentResponse
import com.ralvalix.pegasus.data.network.response.BookMatchedResponse
import com.ralvalix.pegasus.data.network.response.BookNoDriverResponse
import com.ralvalix.pegasus.data.network.response.BookNowShowResponse
import com.ralvalix.pegasus.data.network.response.BookStartTripResponse
import com.ralvalix.pegasus.data.network.response.BookStopDispatchResponse
import com.ralvalix.pegasus.data.network.response.BookUpdateResponse
import com.ralvalix.pegasus.data.network.response.MessageReceive
import com.ralvalix.pegasus.data.network.response.PayTnGModel
import com.ralvalix.pegasus.data.network.response.RequestChangeMethodResponse
import com.ralvalix.pegasus.data.network.response.TopUpTnGResponse
import com.ralvalix.pegasus.data.source.intef.DBSource
import com.ralvalix.pegasus.ui.home.event.InboxEvent
import com.ralvalix.pegasus.ui.trip.event.UpdateBookEvent

/**
 * The socket's booking, inbox, chat and wallet pushes: each writes the change to the store, tells
 * the screens through the bus and shows a notification. Book statuses are the store's (1 accepted,
 * on the way or arrived; 3 dropped off and waiting to pay). A booking that ends before its trip is
 * removed and posted with updateStatus -1. [fromFcm] tells a push that came through FCM from a
 * socket one; both are handled alike.
 */
object HandleServerAction {
    /**
     * Also used for trip start and arrival, so the stored status alone does not tell these three
     * apart.
     */
    private const val STATUS_ACCEPTED = 1
    /**
     * Only onCompleteJob sets it, and only for a booking already in the store.
     */
    private const val STATUS_DROPPED_OFF = 3
    /**
     * The action of the reminder broadcast. deleteRemind uses it both in the Intent and as the
     * notification tag.
     */
    private const val ACTION_REMIND = "com.apptaxi.pax.REMIND"

    /**
     * Every bus event of this object goes out through this one helper.
     */
    private fun post(event: Any) = BusProvider.getInstance().post(event)

    private fun endBooking(bookId: String?, dbSource: DBSource, notification: QUpNotificationManager,
                           context: Context, text: Int) {
        // A null or empty id ends here, with nothing deleted, notified or posted.
        if (bookId.isNullOrEmpty()) return
        // The booking is read before the delete, since afterwards the store has nothing to return.
        // An unknown id still yields a Book carrying just the id, so listeners learn that it
        // ended.
        val book = dbSource.getBook(bookId) ?: Book().also { it.bookId = bookId }
        dbSource.deleteBook(bookId)
        deleteRemind(context, bookId)
        notification.pushNotification(context.getString(text), id = bookId.hashCode())
        // Set only on the posted copy, because the store row is already gone.
        book.updateStatus = -1
        post(UpdateBookEvent(book))
    }

    private fun changeStatus(bookId: String?, status: Int, dbSource: DBSource,
                             notification: QUpNotificationManager, context: Context, text: Int) {
        // Does nothing for a null id or a booking missing from the store; unlike endBooking, it
        // never creates a Book.
        val book = bookId?.let { dbSource.getBook(it) } ?: return
        dbSource.updateStatus(bookId, status)
        // The copy gets the same status as the store, so the notification and the posted event
        // agree with it.
        book.status = status
        notification.pushNotificationBook(book, context.getString(text))
        post(UpdateBookEvent(book))
    }

    /** Stores the booking the server sent (added when unknown), or else sets [status] on the stored one. */
    private fun saveBook(info: Book?, bookId: String?, status: Int, dbSource: DBSource): Book? {
        // The server info's own bookId wins over the push's. With neither, nothing is saved and
        // null is returned.
        val id = info?.bookId ?: bookId ?: return null
        // Without info, only the status changes. An id that is not in the store returns null after
        // updateStatus has already run.
        if (info == null) {
            dbSource.updateStatus(id, status)
            return dbSource.getBook(id)?.also { it.status = status }
        }
        // With info, [status] is not applied and the server's status is kept. For example,
        // onAcceptJob's 1 reaches the store only when the push has no info.
        info.bookId = id
        // Chooses insert or update by probing the store, so a first push adds the booking and a
        // repeat replaces it.
        if (dbSource.getBook(id) == null) dbSource.addBook(info) else dbSource.updateBook(info)
        return info
    }

    @JvmStatic
    fun onCancelJob(response: BookCancelResponse, dbSource: DBSource, notification: QUpNotificationManager, context: Context) =
        endBooking(response.bookId, dbSource, notification, context, R.string.lib_booking_cancelled)

    /** Cancels the reminder alarm of a reservation and the reminder notification it may have shown. */
    @JvmStatic
    fun deleteRemind(context: Context, bookId: String) {
        val intent = Intent(ACTION_REMIND, Uri.parse("remind://$bookId")).setPackage(context.packageName)
        // FLAG_NO_CREATE returns null when no such alarm exists, so nothing is created just to
        // cancel it.
        PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)?.let {
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(it)
            // Cancelling the PendingIntent too makes later FLAG_NO_CREATE lookups return null.
            it.cancel()
        }
        // Runs even when no alarm was found, removing a reminder already shown under tag
        // ACTION_REMIND and id bookId.hashCode().
        NotificationManagerCompat.from(context).cancel(ACTION_REMIND, bookId.hashCode())
    }

    @JvmStatic
    fun noDriver(response: BookNoDriverResponse, dbSource: DBSource, notification: QUpNotificationManager, context: Context) =
        endBooking(response.bookId, dbSource, notification, context, R.string.lib_no_driver)

    @JvmStatic
    fun onStopDispatch(response: BookStopDispatchResponse, dbSource: DBSource, notification: QUpNotificationManager, context: Context) {
        // Returns silently for a null id or a booking that is not in the store.
        val book = response.bookId?.let { dbSource.getBook(it) } ?: return
        // Uses the Boolean overload of updateStatus; book.status is left as it was.
        dbSource.updateStatus(response.bookId!!, true)
        book.stoppedDispatch = true
        notification.pushNotificationBook(book, context.getString(R.string.lib_dispatch_stopped))
        post(UpdateBookEvent(book))
    }

    @JvmStatic
    fun onDispatchTimeout(response: BookDispatchTimeOutResponse, dbSource: DBSource, notification: QUpNotificationManager, context: Context) =
        endBooking(response.bookId, dbSource, notification, context, R.string.lib_dispatch_timeout)

    @JvmStatic
    fun onAcceptJob(response: BookDriverAcceptResponse, dbSource: DBSource, notification: QUpNotificationManager, context: Context) {
        // When the push carries info, its status is stored as sent, not forced to 1.
        val book = saveBook(response.info, response.bookId, STATUS_ACCEPTED, dbSource) ?: return
        // Status 4 or any non-zero type picks the reservation text; type 0 with status 1 gives the
        // plain accepted text.
        val text = if (book.status == 4 || book.type != 0) R.string.request_reservation_accepted else R.string.request_accepted
        notification.pushNotificationBook(book, context.getString(text))
        post(UpdateBookEvent(book))
    }

    /**
     * Returns without notifying when the booking is not stored.
     */
    @JvmStatic
    fun onStartTrip(response: BookStartTripResponse, dbSource: DBSource, notification: QUpNotificationManager, context: Context) =
        changeStatus(response.bookId, STATUS_ACCEPTED, dbSource, notification, context, R.string.lib_trip_started)

    /**
     * Arrival stores the same status 1 as trip start; only the notification text differs.
     */
    @JvmStatic
    fun onArrived(response: BookDriverArrivedResponse, dbSource: DBSource, notification: QUpNotificationManager, context: Context) =
        changeStatus(response.bookId, STATUS_ACCEPTED, dbSource, notification, context, R.string.lib_driver_arrived)

    @JvmStatic
    fun onEditBookCC(response: BookUpdateResponse, dbSource: DBSource, notification: QUpNotificationManager, context: Context) {
        // A push without info is dropped; the id alone does not refresh anything.
        val info = response.info ?: return
        // Passes info.status, so the stored status is always the server's.
        val book = saveBook(info, response.bookId, info.status, dbSource) ?: return
        notification.pushNotificationBook(book, context.getString(R.string.booking_edit_by_dispatcher))
        post(UpdateBookEvent(book))
    }

    /** Keeps the booking, dropped off, beside its receipt for the payment and rating screen. */
    @JvmStatic
    fun onCompleteJob(response: BookCompletedResponse, dbSource: DBSource, notification: QUpNotificationManager,
                      context: Context, fromFcm: Boolean) {
        // Prefers the push's bookId and falls back to the receipt's; with neither, nothing is
        // done.
        val bookId = response.bookId ?: response.receipt?.bookId ?: return
        response.receipt?.let {
            // The receipt is tied to the chosen id before it is stored, so it is found under the
            // same id as the booking.
            it.bookId = bookId
            dbSource.updateReceipt(it)
        }
        // Runs for stored and unknown bookings alike.
        deleteRemind(context, bookId)
        // An unknown booking gets a generic notice and no bus event; a stored one becomes status 3
        // and is posted.
        if (dbSource.getBook(bookId) == null) notification.pushNotification(context.getString(R.string.lib_trip_completed))
        else changeStatus(bookId, STATUS_DROPPED_OFF, dbSource, notification, context, R.string.lib_trip_completed)
    }

    @JvmStatic
    fun onNoShowJob(response: BookNowShowResponse, dbSource: DBSource, notification: QUpNotificationManager, context: Context) =
        endBooking(response.bookId, dbSource, notification, context, R.string.lib_no_show)

    @JvmStatic
    fun onIncident(response: BookIncidentResponse, dbSource: DBSource, notification: QUpNotificationManager, context: Context) =
        endBooking(response.bookId, dbSource, notification, context, R.string.lib_incident)

    @JvmStatic
    fun onNewInbox(notify: Notification, dbSource: DBSource, notification: QUpNotificationManager, context: Context) {
        dbSource.updateInboxNumber(true)
        notification.pushNotificationInbox(notify, context.getString(R.string.lib_new_inbox))
        post(InboxEvent())
    }

    /** Posted on the bus too, for an open booking screen to offer the change. */
    @JvmStatic
    fun onChangePaymentMethod(data: RequestChangeMethodResponse, dbSource: DBSource, notification: QUpNotificationManager,
                              context: Context, fromFcm: Boolean) {
        val text = context.getString(R.string.lib_change_payment_method)
        // The store lookup only chooses the kind of notification; the push is posted either way,
        // even for an unknown booking.
        val book = data.bookId?.let { dbSource.getBook(it) }
        if (book != null) notification.pushNotificationBook(book, text) else notification.pushNotification(text)
        post(data)
    }

    @JvmStatic
    fun onMessageReceiver(mess: MessageReceive, dbSource: DBSource, notification: QUpNotificationManager, context: Context) {
        // A message without bookId is dropped before anything is stored.
        val bookId = mess.bookId ?: return
        // Built as received, with isSender false and status 1. A missing id becomes an empty one,
        // and since Message equality is by id, all id-less messages compare equal.
        val message = Message(bookId, mess.id ?: "", false, mess.message, mess.time, 1)
        dbSource.addMessageReceive(message, bookId)
        // Posted after the store write and before the notification.
        post(message)
        notification.pushNotificationChat(bookId, mess.message ?: "")
    }

    @JvmStatic
    fun matchedBook(matchedBook: BookMatchedResponse, dbSource: DBSource, notification: QUpNotificationManager, context: Context) {
        // Follows the same path as onAcceptJob: status 1 applies only when the push lacks info.
        val book = saveBook(matchedBook.info, matchedBook.bookId, STATUS_ACCEPTED, dbSource) ?: return
        notification.pushNotificationBook(book, context.getString(R.string.lib_booking_matched))
        post(UpdateBookEvent(book))
    }

    /** Posted on the bus too, for the wallet screens to refresh the balance. */
    @JvmStatic
    fun onTopupTnG(topupTnG: TopUpTnGResponse, notification: QUpNotificationManager, context: Context) {
        // NumberUtils formats the amount for the given currency before it fills the text.
        val amount = NumberUtils.roundNumber(topupTnG.currencyISO, topupTnG.amount)
        notification.pushNotification(context.getString(R.string.lib_topup_successful, amount))
        // There is no store write; only the notice and the bus post record the top-up.
        post(topupTnG)
    }

    /** Asks to pay a trip from the wallet; the tap opens the booking, and an open screen hears it on the bus. */
    @JvmStatic
    fun onTnGPay(data: PayTnGModel.Response, notification: QUpNotificationManager, context: Context, fromFcm: Boolean) {
        val text = context.getString(R.string.lib_pay_by_wallet, NumberUtils.roundNumber(data.currencyISO, data.amount))
        val bookId = data.bookId
        // A Book holding only the id is enough for the booking notification; the store is not
        // read.
        if (bookId != null) notification.pushNotificationBook(Book().also { it.bookId = bookId }, text)
        else notification.pushNotification(text)
        // The Response itself is posted, not its PayTnGModel wrapper.
        post(data)
    }
}
