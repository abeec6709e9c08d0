/*
 * Runs the app's socket.io connection on top of QUpSocket: it points the transports at the
 * injected OkHttp client, sends a "register" login once the socket opens or reopens, and after a
 * server close retries that login with a delay that grows on each try. A login payload and its
 * listener wait in queries and listener until a register reply arrives, so a login started while
 * offline is sent later from onOpen or reOpen. After a successful register it refreshes stored
 * user settings, reloads all bookings, tells the listener on the main thread and subscribes to the
 * fleet inbox topic. implEvent binds the server push events; most handlers acknowledge with ack
 * and then pass the data to HandleServerAction, the local database or the event bus.
 */
package com.ralvalix.pegasus.data.source.remote

import android.content.Context
import android.util.Log

import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.data.model.Notification
import com.ralvalix.pegasus.data.model.book.Book
import com.ralvalix.pegasus.data.model.book.Message
import com.ralvalix.pegasus.data.model.user.AddCardSenangpayModel
import com.ralvalix.pegasus.data.model.user.UserInfo
import com.ralvalix.pegasus.data.network.event.SocketEvent
import com.ralvalix.pegasus.data.network.response.BookCancelResponse
import com.ralvalix.pegasus.data.network.response.BookCompletedResponse
import com.ralvalix.pegasus.data.network.response.BookDispatchTimeOutResponse
import com.ralvalix.pegasus.data.network.response.BookDriverAcceptResponse
import com.ralvalix.pegasus.data.network.response.BookDriverArrivedResponse
import com.ralvalix.pegasus.data.network.response.BookDropOffResponse
import com.ralvalix.pegasus.data.network.response.BookIncidentResponse
import com.ralvalix.pegasus.data.network.response.BookMatchedResponse
import com.ralvalix.pegasus.data.network.response.BookNewResponse
import com.ralvalix.pegasus.data.network.response.BookNoDriverResponse
import com.ralvalix.pegasus.data.network.response.BookNowShowResponse
import com.ralvalix.pegasus.data.network.response.BookStartTripResponse
import com.ralvalix.pegasus.data.network.response.BookStopDispatchResponse
import com.ralvalix.pegasus.data.network.response.BookUpDestinationResponse
import com.ralvalix.pegasus.data.network.response.BookUpdateResponse
import com.ralvalix.pegasus.data.network.response.DoAnyThingResponse
import com.ralvalix.pegasus.data.network.response.ForceUpdate
import com.ralvalix.pegasus.data.network.response.ListBookResponse
import com.ralvalix.pegasus.data.network.response.MessageReceive
import com.ralvalix.pegasus.data.network.response.PayOutStandingResponse
import com.ralvalix.pegasus.data.network.response.PayOutStandingTnGResponse
import com.ralvalix.pegasus.data.network.response.PayTnGModel
import com.ralvalix.pegasus.data.network.response.RatingResponse
import com.ralvalix.pegasus.data.network.response.RequestBookResponse
import com.ralvalix.pegasus.data.network.response.RequestChangeMethodResponse
import com.ralvalix.pegasus.data.network.response.SignInResponse
import com.ralvalix.pegasus.data.network.response.TokenMapResponse
import com.ralvalix.pegasus.data.network.response.TopUpTnGResponse
import com.ralvalix.pegasus.data.source.HandleServerAction
import com.ralvalix.pegasus.data.source.QUpNotificationManager
import com.ralvalix.pegasus.data.source.db.SqlPersistentStore
import com.ralvalix.pegasus.ui.trip.event.UpdateBookEvent
import com.ralvalix.pegasus.ui.trip.event.UpdateLocationEvent
import com.ralvalix.pegasus.util.networkBoundResource
import com.mivitra.analytics.utils.Logger
import com.mivitra.lib.library.BusProvider
import com.mivitra.lib.library.QUpSocket
import com.mivitra.lib.library.util.NumberUtils
import com.mivitra.lib.library.util.TLSSocketFactory
import com.mivitra.mapprovider.model.BookingLocation

import io.reactivex.Observable
import io.socket.client.IO
import io.socket.emitter.Emitter

import java.lang.reflect.Type
import java.util.ArrayList

import javax.inject.Inject
import javax.inject.Singleton
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient

import org.json.JSONArray
import org.json.JSONObject

/**
 * One injected instance holds the socket, so queries, listener and reInit are shared by every
 * caller of register and by the connection callbacks.
 */
@Singleton
class QUpSocketImpl @Inject constructor(
        internal val context: Context,
        private val notification: QUpNotificationManager,
        private val dbSource: SqlPersistentStore,
        internal val bus: BusProvider,
        private val gson: Gson,
        httpClient: OkHttpClient
) : QUpSocket() {
    private val tag = QUpSocketImpl::class.java.simpleName
    /**
     * Listener of a sign-in still waiting for a register reply. It is cleared when a reply
     * arrives, and while it is set, connection errors after the first attempt are reported to it.
     */
    private var listener: SignInResponse.Listener? = null
    /**
     * Login payload waiting to be sent. register stores it before checking the connection, so a
     * call made while disconnected is replayed by onOpen or reOpen. Those take it and set the
     * field to null first, so one open sends it once.
     */
    private var queries: JSONObject? = null
    /**
     * Counts reconnect attempts started by checkConnection; each one adds five seconds to the wait
     * before reconnecting. No shown code sets it back to zero.
     */
    private var reInit = 0

    init {
        // Both the polling and the websocket transports use the injected OkHttp client. This runs
        // in the constructor, before this instance can call connect.
        IO.setDefaultOkHttpCallFactory(httpClient)
        IO.setDefaultOkHttpWebSocketFactory(httpClient)
    }

    override fun onOpen(vararg objects: Any?) {
        Logger.d(tag, "onOpen")
        // Event handlers are bound on each open, before any register is sent, so the replies and
        // pushes that follow have handlers.
        implEvent()
        val queries = this.queries
        // The field is cleared before launching, so a second open can't send the same payload
        // twice. register stores it again and keeps it until a reply arrives.
        this.queries = null
        queries?.let {
            // register suspends on a network round-trip, so it runs on the IO dispatcher and not
            // on the socket callback thread.
            CoroutineScope(Dispatchers.IO).launch {
                register(it, listener)
            }
        }
    }

    override fun reOpen(vararg objects: Any?) {
        Logger.d(tag, "reOpen")
        var queries = this.queries
        this.queries = null
        val user = dbSource.userInfo
        val param = user?.getUserLogin(context)?.apply {
            put("verifyCode", "1")
        }
        // A fresh login built from the stored user and marked with verifyCode "1" wins over the
        // pending payload. If there is no stored login and no pending payload, nothing is
        // registered.
        queries = param ?: queries ?: return
        CoroutineScope(Dispatchers.IO).launch {
            register(queries, listener)
        }
    }

    override fun onConnecting(attemptCount: Int) {
        // Each connection attempt only notifies the UI through the bus; the login waits for
        // onOpen.
        bus.post(SocketEvent("reconnecting"))
    }

    /**
     * Only retries after the first attempt (attemptCount > 1) report to a pending sign-in
     * listener. The error event is posted on every call.
     */
    override fun onError(error: Exception?, attemptCount: Int) {
        if (attemptCount > 1 && listener != null) {
            // handleError is a suspend function, so it needs a coroutine; it switches to the main
            // thread itself before calling the listener.
            CoroutineScope(Dispatchers.Main).launch {
                SignInResponse().handleError(listener)
            }
        }
        bus.post(SocketEvent("error"))
    }

    override fun onClose() {
    }

    /**
     * A server-side close starts the delayed re-login in checkConnection, while a local onClose
     * does nothing.
     */
    override fun onServerClose() {
        checkConnection()
    }

    override fun connect(url: String, gson: Gson, options: IO.Options) {
        // A new Options object is built here and passed to the base connect in place of the
        // argument. It turns multiplexing off, does not force a new connection, and sends the
        // platform query with the handshake.
        val options = IO.Options().apply {
            multiplex = false
            forceNew = false
            timeout = -1
            query = "platform=android-pax"
        }
        try {
            // Sets TLSSocketFactory as the process-wide default for HttpsURLConnection, which
            // affects every such connection in the app and not only this socket. If creating it
            // throws an SSLException, the trace is printed and the connection still goes ahead.
            HttpsURLConnection.setDefaultSSLSocketFactory(TLSSocketFactory())
        } catch (e: SSLException) {
            e.printStackTrace()
        }
        super.connect(url, gson, options)
    }

    private fun checkConnection() {
        // Nothing happens while a connection is already under way or when no user is stored, so a
        // close after logout does not reconnect.
        if (status == Status.CONNECTING) return
        if (!dbSource.isHaveUserData) return
        reInit++
        CoroutineScope(Dispatchers.IO).launch {
            // The wait grows in a straight line with the count. The first call waits 5000 ms and
            // the third waits 15000 ms. reInit is read when the coroutine starts, so a later call
            // made before then lengthens this wait as well.
            delay(reInit * 5000L)
            val userInfo = dbSource.userInfo ?: return@launch
            val login = userInfo.getUserLogin(context) ?: return@launch
            sendLog("SocketReInit", JSONObject().put("TimesInit", reInit))
            // Reconnects to the stored server address, then calls register with the login.
            // register stores the login in queries first, so if the socket isn't connected yet,
            // onOpen sends it.
            connect(dbSource.server, gson, IO.Options())
            login.put("verifyCode", "1")
            register(login, listener)
        }
    }

    override fun printLog(action: String, msg: String?, any: Any?) {
        // A Throwable becomes its full stack trace text and a String is logged as it is. Any other
        // value gives null, and org.json's put removes a key given null, so the entry then has no
        // stacktrace field.
        val log = if (any is Throwable) Log.getStackTraceString(any)
        else if (any is String) any
        else null
        JSONObject().apply {
            put("error", msg)
            put("stacktrace", log)
        }.let {
            sendLog(action, it)
        }
    }

    override fun printLog(type: SocketType, action: String, any: Any?) {
        // Traffic for the actions "f4" and "f3" is never logged.
        if (arrayOf("f4", "f3").contains(action)) return
        // Outgoing and timed-out requests log their payload under "body"; replies log theirs under
        // "response".
        val payloadKey = when (type) {
            SocketType.SENT, SocketType.TIMEOUT -> "body"
            else -> "response"
        }
        val data = JSONObject()
        if (any is JSONObject) {
            // Copies the request id to the top level of the log entry, next to type and payload.
            if (any.has("x-request-id"))
                data.put("x-request-id", any["x-request-id"])
            // The payload is copied by parsing its text again before fixedJson blanks fields, so
            // the object that is sent or returned keeps its own values.
            data.put(payloadKey, any.toString().let { JSONObject(it) }.fixedJson())
        } else {
            // Any payload that is not a JSONObject, such as a plain id string, is wrapped in a
            // one-item array.
            data.put(payloadKey, JSONArray().put(any))
        }
        data.put("type", type.toString())
        sendLog(action, data)
    }

    private fun sendLog(event: String, logObject: JSONObject) {
        // Works on a copy, so the status, socket id and user fields added here don't change the
        // caller's object.
        JSONObject(logObject.toString()).apply {
            put("status", connected())
            put("socketId", id())
            // If a user lookup fails, the failure is ignored and the entry is logged without the
            // user fields that were not yet added.
            try {
                val map = dbSource.userIdAndFleetId
                put("fleetId", map["fleetId"])
                put("userId", map["userId"])
                put("phone", dbSource.fullPhone)
            } catch (ignored: Throwable) {
            }
            Logger.d(tag, event, this)
        }
    }

    // Blanks sensitive fields before the payload is logged
    private fun JSONObject.fixedJson(): JSONObject {
        // Only top-level keys are checked, so nested objects keep their values. org.json's put
        // with a null value removes the key, so these fields are dropped from the logged copy and
        // not set to null. The same object is changed in place and returned.
        return arrayOf("verificationDocument", "dataObjEncode", "cardNumber", "cvv", "expiredDate", "password").run {
            forEach {
                if (has(it)) put(it, null as Any?)
            }
            this@fixedJson
        }
    }

    override fun <S : Any> emit(action: String, any: Any, mode: Mode, clazz: Type, immediately: Boolean): Observable<S> {
        // A send tried while the socket is still connecting tells the UI through the bus first.
        // The send itself is left to the base class.
        if (status == Status.CONNECTING) {
            bus.post(SocketEvent("reconnecting"))
        }
        return super.emit(action, any, mode, clazz, immediately)
    }

    override fun <S : Any> emitAsync(action: String, any: Any, mode: Mode, clazz: Type, immediately: Boolean): Deferred<S> {
        // Same check as emit, for the version that returns a Deferred.
        if (status == Status.CONNECTING) {
            bus.post(SocketEvent("reconnecting"))
        }
        return super.emitAsync(action, any, mode, clazz, immediately)
    }

    internal suspend fun register(queries: JSONObject, listener: SignInResponse.Listener?) {
        // Listener and payload are stored before the connection check. While disconnected, the
        // call only queues them for onOpen or reOpen, and the listener gets no answer yet.
        this.listener = listener
        this.queries = queries
        if (!connected()) return
        try {
            val response = emitWOAAsync<SignInResponse>("register", queries, SignInResponse::class.java).await()
            // Cleared only after a reply arrives, so a connection that drops during the request
            // leaves them queued for the next open.
            this.queries = null
            this.listener = null
            // handleAuthor is given the local parameters, because the fields were just cleared.
            response.handleAuthor(queries, listener)
        } catch (e: Throwable) {
            // Any failure, such as a timeout or a parse error, sets isAuthenticateTimeout and
            // reports through handleError on a new SignInResponse, either to the listener or to
            // the bus.
            isAuthenticateTimeout = true
            SignInResponse().handleError(listener)
        }
    }

    private suspend fun SignInResponse.handleAuthor(queries: JSONObject, listener: SignInResponse.Listener?) {
        // Any return code other than 1 counts as a failed sign-in and goes to handleError.
        if (returnCode != 1) return handleError(listener)
        isAuthenticated = true
        // Device token and "ime" values from the sent payload replace the ones in the reply.
        info!!.apply {
            if (queries.has("deviceToken"))
                deviceToken = queries.getString("deviceToken")
            if (queries.has("ime"))
                imei = queries.getString("ime")
        }
        // The stored settings are read before anything is saved, so the comparison below uses the
        // old values.
        val storedRvsSetting = dbSource.rvsSetting
        val revision = currentRev
        dbSource.addImageUrl(imagesUrl!!, tokenMapProvider, trackUrl, mapUrl)
        // User info is fetched again only when no settings are stored yet or they have changed. A
        // failure in the fetch is ignored, so sign-in still goes on with the old data.
        if (storedRvsSetting == null || storedRvsSetting.isChanged(rvsSetting)) {
            try {
                //get user info again when changed
                JSONObject().apply {
                    put("userId", info!!.userId)
                    put("fleetId", info!!.fleetId)
                }.let {
                    val userInfo = emitAsync<UserInfo>("getUserInfo", it, UserInfo::class.java).await()
                    // Identity fields are taken from the sign-in reply and replace whatever the
                    // fetched profile held.
                    userInfo.userId = info!!.userId
                    userInfo.deviceToken = info!!.deviceToken
                    userInfo.fleetId = info!!.fleetId
                    userInfo.phoneFormat = info!!.phoneFormat
                    userInfo.imei = info!!.imei
                    userInfo.referral?.let {
                        dbSource.saveReferral(it)
                    }
                    userInfo.referralHistory?.let {
                        dbSource.saveReferralInfo(it)
                    }
                    // Settings are saved only after the fetch succeeds. After a failed fetch the
                    // stored settings still differ, so the next sign-in fetches again.
                    dbSource.addRvsSetting(rvsSetting!!)
                    dbSource.addUserInfo(userInfo)
                }
            } catch (ignored: Throwable) {
            }
        }
        val storedLocationMode = dbSource.locationMode
        // Also writes when the server's locationMode is null, so a null from the server is stored.
        if (info!!.locationMode == null || storedLocationMode != info!!.locationMode) dbSource.updateLocationMode(info!!.locationMode)
        //get all books
        getAllBooking()
        // The listener is called on the main thread only after getAllBooking has finished.
        withContext(Dispatchers.Main) {
            listener?.let {
                // Keeps only the part after the last underscore, e.g. "abc_4.7.1" gives "4.7.1". A
                // value without an underscore is passed whole, and null passes the app version.
                val contain = revision?.contains("_")
                var lastVersion = revision
                if (contain == true) {
                    lastVersion = revision!!.substring(revision.lastIndexOf("_") + 1)
                }
                it.onSuccess(lastVersion ?: "4.6.4312")
            }
        }
        //subscribeToTopic notification
        FirebaseMessaging.getInstance().run {
            val fleetId = info!!.fleetId
            subscribeToTopic("${fleetId}_inbox_p")
                    .addOnCompleteListener {
                        if (!it.isSuccessful) it.exception?.printStackTrace()
                    }
                    .addOnFailureListener {
                        it.printStackTrace()
                    }
        }
    }

    private suspend fun SignInResponse.handleError(listener: SignInResponse.Listener?) {
        // If a listener is waiting, the result goes to it. Otherwise returnCode is turned into a
        // bus event.
        when {
            listener != null -> {
                withContext(Dispatchers.Main) {
                    // Return code 0 while a user is stored is reported as success, so that user is
                    // let through with the built-in version string.
                    if (returnCode == 0 && dbSource.isHaveUserData)
                        listener.onSuccess("4.6.4312")
                    else
                        listener.onError(this@handleError)
                }
            }
            else -> when (returnCode) {
                // Code 10 signs the user out and shows the server's message; msg must not be null
                // in this case.
                10 -> {
                    dbSource.clearAllUserInfo(context)
                    disconnect()
                    bus.post(SocketEvent("serverMsg", data = msg!!))
                }
                -1 -> bus.post(SocketEvent("error", -1))
                0 -> bus.post(SocketEvent("error"))
                else -> {
                    // Any other code asks the UI to reconnect and passes the code along. The
                    // duplicate-account code also signs the user out.
                    bus.post(SocketEvent("reconnect", returnCode))
                    if (SocketEvent.ACTION_DUPLICATE_ACCOUNT == returnCode) {
                        dbSource.clearAllUserInfo(context)
                        disconnect()
                    }
                }
            }
        }
    }

    private suspend fun getAllBooking() {
        try {
            // The empty request returns current bookings and reservations, and together they
            // replace all stored bookings.
            val listBook = emitAsync<ListBookResponse>("getLB", JSONObject(), ListBookResponse::class.java).await()
            val books = ArrayList<Book>()
            listBook.booking?.let { books.addAll(it) }
            listBook.reservation?.let { books.addAll(it) }
            // cleanBook runs only after the await succeeds, so a failed fetch leaves the stored
            // list as it was.
            dbSource.cleanBook()
            dbSource.addListBooking(books)
            refreshBookDetail(books)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    private fun refreshBookDetail(books: List<Book>) {
        try {
            // Posts one UpdateBookEvent per book so open screens can refresh; an empty list posts
            // nothing.
            books.forEach {
                bus.post(UpdateBookEvent(it))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun ack(id: String?) {
        // Confirms receipt of a pushed event by its id and does not wait for the result. id must
        // not be null, or the fetch lambda throws at id!!.
        CoroutineScope(Dispatchers.IO).networkBoundResource(
                fetch = {
                    emitWOOAsync<Any>("ack", id!!, Any::class.java, false)
                }
        )
    }

    /**
     * Each handler casts it[0] to the class passed to on alongside it.
     */
    private fun implEvent() {
        //Cancel
        on("cancel", Emitter.Listener {
            val response = it[0] as BookCancelResponse
            ack(response.id)
            HandleServerAction.onCancelJob(response, dbSource, notification, context)
        }, BookCancelResponse::class.java)
        //cancelResult
        on("cancelResult", Emitter.Listener {
            val response = it[0] as BookCancelResponse
            // Only a successful cancel reply removes the booking; other return codes are ignored.
            if (response.returnCode == 1) {
                // delete job from database
                dbSource.deleteBook(response.bookId)

                //Delete remind
                HandleServerAction.deleteRemind(context, response.bookId)

                val receive = Book()
                receive.bookId = response.bookId
                // Listeners receive a bare Book that carries only the id, with updateStatus set to
                // -1, for the removed booking.
                receive.updateStatus = -1
                bus.post(response)
                bus.post(UpdateBookEvent(receive))
                cancelTimer("cancel")
            }
        }, BookCancelResponse::class.java)
        //NoDriver
        on("noDriver", Emitter.Listener {
            val response = it[0] as BookNoDriverResponse
            ack(response.id)
            HandleServerAction.noDriver(response, dbSource, notification, context)
        }, BookNoDriverResponse::class.java)

        //Stopped Dispatch
        on("stoppedDispatch", Emitter.Listener {
            val response = it[0] as BookStopDispatchResponse
            ack(response.id)
            HandleServerAction.onStopDispatch(response, dbSource, notification, context)
        }, BookStopDispatchResponse::class.java)

        //Dispatch Timeout
        on("dispatchTimeout", Emitter.Listener {
            val response = it[0] as BookDispatchTimeOutResponse
            ack(response.id)
            HandleServerAction.onDispatchTimeout(response, dbSource, notification, context)
        }, BookDispatchTimeOutResponse::class.java)

        //Accept
        on("accept", Emitter.Listener {
            val response = it[0] as BookDriverAcceptResponse
            ack(response.id)
            HandleServerAction.onAcceptJob(response, dbSource, notification, context)
        }, BookDriverAcceptResponse::class.java)

        //Confirmed
        on("confirmed", Emitter.Listener {
            // "confirmed" is handled the same way as "accept".
            val response = it[0] as BookDriverAcceptResponse
            ack(response.id)
            HandleServerAction.onAcceptJob(response, dbSource, notification, context)
        }, BookDriverAcceptResponse::class.java)

        //Start
        on("startedTrip", Emitter.Listener {
            val response = it[0] as BookStartTripResponse
            ack(response.id)
            HandleServerAction.onStartTrip(response, dbSource, notification, context)
        }, BookStartTripResponse::class.java)

        //Arrive
        on("arrive", Emitter.Listener {
            val response = it[0] as BookDriverArrivedResponse
            ack(response.id)
            HandleServerAction.onArrived(response, dbSource, notification, context)
        }, BookDriverArrivedResponse::class.java)

        //Pickup
        on("pickup", Emitter.Listener {
            // The pickup event carries only the booking id as a string and is not acknowledged.
            // Unknown ids are ignored.
            val response = it[0] as String
            val book = dbSource.getBook(response)
            if (book != null) {
                // update Status
                dbSource.updateStatus(response, 2)
                book.status = 2
                // notification
                val message = if (!book.superHelper) {
                    context.getString(R.string.ride_status_changed, context.getString(R.string.status_pickup))
                } else {
                    context.getString(R.string.booking_status_changed_delivering)
                }
                notification.pushNotificationBook(book, message)
            }
        }, String::class.java)

        //Dropoff
        on("drop", Emitter.Listener {
            val response = it[0] as BookDropOffResponse
            // Like pickup, drop is not acknowledged, and bookings not found locally are ignored.
            val book = dbSource.getBook(response.bookId)
            if (book != null) {
                // update Status + destination
                dbSource.updateStatus(response.bookId, response.destination)
                book.destination = response.destination
                book.status = 3
                // notification
                val message = context.getString(R.string.ride_status_changed, context.getString(R.string.status_drop_off))
                notification.pushNotificationDrop(book, message, false)
            }
        }, BookDropOffResponse::class.java)

        //EditBooking
        on("editBooking", Emitter.Listener {
            val response = it[0] as BookUpdateResponse
            ack(response.id)
            HandleServerAction.onEditBookCC(response, dbSource, notification, context)
        }, BookUpdateResponse::class.java)

        //updateBooking
        on("updateBooking", Emitter.Listener {
            // "updateBooking" and "editBooking" use the same handler.
            val data = it[0] as BookUpdateResponse
            ack(data.id)
            HandleServerAction.onEditBookCC(data, dbSource, notification, context)
        }, BookUpdateResponse::class.java)

        //Completed
        on("complete", Emitter.Listener {
            val response = it[0] as BookCompletedResponse
            ack(response.id)
            HandleServerAction.onCompleteJob(response, dbSource, notification, context, false)
        }, BookCompletedResponse::class.java)

        //updateBDestination
        on("updateBDestination", Emitter.Listener {
            // Each destination event maps to an updateType for onUpdateDestination: 1 here, 2 for
            // extra destinations and 3 for the "MD" event. A null destination is ignored.
            val update = it[0] as BookUpDestinationResponse
            update.destination?.let { des ->
                onUpdateDestination(update.bookId, des, 1)
            }
        }, BookUpDestinationResponse::class.java)

        //updateBExtraDestination
        on("updateBExtraDestination", Emitter.Listener {
            val update = it[0] as BookUpDestinationResponse
            // Only the first extra destination is used; a null or empty list does nothing.
            update.extraDestination?.takeIf { des ->
                des.isNotEmpty()
            }?.let { des ->
                onUpdateDestination(update.bookId, des[0], 2)
            }
        }, BookUpDestinationResponse::class.java)

        //updateDestinationMD
        on("updateDestinationMD", Emitter.Listener {
            val update = it[0] as BookUpDestinationResponse
            update.destination?.let { des ->
                onUpdateDestination(update.bookId, des, 3)
            }
        }, BookUpDestinationResponse::class.java)

        //Duplicated Account
        on("duplicatedAccount", Emitter.Listener {
            // Sign-out order: local data is cleared, then the socket is closed, then the UI is
            // told.
            dbSource.clearAllUserInfo(context)
            disconnect()
            bus.post(SocketEvent("duplicatedAccount"))
        }, Any::class.java)

        on("doAnything", Emitter.Listener {
            val response = it[0] as DoAnyThingResponse
            // Only the kickOut action is acted on. The code "deleted" goes to
            // handleDeletedCustomer; any other code signs the user out and passes the server
            // message.
            if ("kickOut" == response.action) {
                when (response.code) {
                    "deleted" -> handleDeletedCustomer()
                    else -> {
                        dbSource.clearAllUserInfo(context)
                        disconnect()
                        bus.post(SocketEvent("doAnything", data = response.msg))
                    }
                }
            }
        }, DoAnyThingResponse::class.java)

        //nb
        on("nb", Emitter.Listener {
            val data = it[0] as BookNewResponse
            ack(data.id)
            val booking = data.info
            if (booking != null) {
                // A booking without an id is dropped, although ack has already been sent.
                if (booking.bookId.isNullOrEmpty()) return@Listener
                dbSource.addBook(booking)
                // Status 4 selects the reservation-accepted message; any other status selects the
                // request-accepted one.
                val accept = context.getString(if (booking.status == 4) R.string.request_reservation_accepted else R.string.request_accepted)
                notification.pushNotificationBook(booking, accept)
            }
        }, BookNewResponse::class.java)

        //noShow
        on("noShow", Emitter.Listener {
            val response = it[0] as BookNowShowResponse
            ack(response.id)
            HandleServerAction.onNoShowJob(response, dbSource, notification, context)
        }, BookNowShowResponse::class.java)

        on("incident", Emitter.Listener {
            val data = it[0] as BookIncidentResponse
            ack(data.id)
            HandleServerAction.onIncident(data, dbSource, notification, context)
        }, BookIncidentResponse::class.java)


        //noti inbox
        on("newInbox", Emitter.Listener {
            val notify = it[0] as Notification
            // return server
            ack(notify.id)
            HandleServerAction.onNewInbox(notify, dbSource, notification, context)
        }, Notification::class.java)


        //F3 location update
        on("f3", Emitter.Listener {
            // f3 events go straight to the bus and are never logged by printLog.
            val locationEvent = it[0] as UpdateLocationEvent
            bus.post(locationEvent)
        }, UpdateLocationEvent::class.java)

        //ForceUpdate
        on("forceUpdate", Emitter.Listener {
            val version = it[0] as ForceUpdate
            onForceUpdate(version)
        }, ForceUpdate::class.java)

        //getTokenMapProvider
        on("getTokenMapProvider", Emitter.Listener {
            val response = it[0] as TokenMapResponse
            if (response.returnCode == 1) {
                // tokenMapProvider must be present whenever returnCode is 1.
                dbSource.addMapToken(response.tokenMapProvider!!)
            }
        }, TokenMapResponse::class.java)

        //change payment method
        on("request_change_payment_method", Emitter.Listener {
            val data = it[0] as RequestChangeMethodResponse
            ack(data.id)
            HandleServerAction.onChangePaymentMethod(data, dbSource, notification, context, false)
        }, RequestChangeMethodResponse::class.java)

        //SOS
        on("sos", Emitter.Listener {
            cancelTimer("sos")
        }, Any::class.java)

        //chat
        on("chat", Emitter.Listener {
            val mess = it[0] as MessageReceive
            ack(mess.id)
            HandleServerAction.onMessageReceiver(mess, dbSource, notification, context)
        }, MessageReceive::class.java)


        //job_matched
        on("matched_booking", Emitter.Listener {
            val matchedBook = it[0] as BookMatchedResponse
            ack(matchedBook.id)
            HandleServerAction.matchedBook(matchedBook, dbSource, notification, context)
        }, BookMatchedResponse::class.java)

        //topup result
        on("topupSuccessful", Emitter.Listener {
            val topupTnG = it[0] as TopUpTnGResponse
            ack(topupTnG.id)
            HandleServerAction.onTopupTnG(topupTnG, notification, context)
        }, TopUpTnGResponse::class.java)

        // The result events from here down to the end are forwarded to the bus as they arrive;
        // only payByWallet is acknowledged and handed to HandleServerAction.
        on("preauth_result", Emitter.Listener {
            val response = it[0] as RequestBookResponse
            bus.post(response)
        }, RequestBookResponse::class.java)

        on("tip_result", Emitter.Listener {
            val tip = it[0] as RatingResponse
            bus.post(tip)
        }, RatingResponse::class.java)

        on("pay_outstanding_result", Emitter.Listener {
            val result = it[0] as PayOutStandingResponse
            bus.post(result)
        }, PayOutStandingResponse::class.java)

        on("payByWallet", Emitter.Listener {
            val data = it[0] as PayTnGModel
            ack(data.id)
            // data.response must not be null.
            HandleServerAction.onTnGPay(data.response!!, notification, context, false)
        }, PayTnGModel::class.java)

        on("payOutstandingSuccessful", Emitter.Listener {
            val result = it[0] as PayOutStandingTnGResponse
            bus.post(result)
        }, PayOutStandingTnGResponse::class.java)

        on("add_card_senangpay", Emitter.Listener {
            val response = it[0] as AddCardSenangpayModel
            bus.post(response)
        }, AddCardSenangpayModel::class.java)
    }

    private fun handleDeletedCustomer() {
        dbSource.clearAllUserInfo(context)
        disconnect()
        bus.post(SocketEvent("deletedAccount"))
    }

    private fun onForceUpdate(version: ForceUpdate) {
        try {
            // Posts a force-update request only when the server's minimum revision is newer than
            // the built-in version. A missing minRevSupport throws at !!, the exception is caught,
            // and nothing is posted.
            if (NumberUtils.isOlderVersion(version.minRevSupport!!, "4.6.4312")) {
                bus.post(SocketEvent("reconnect", SocketEvent.ACTION_FORCE_UPDATE_APP, version.packageId))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * updateType 2 replaces the extra destinations with a one-item list; 3 updates the main
     * destination with the dispatcher text; any other value updates it with the driver text.
     */
    private fun onUpdateDestination(bookId: String, destination: BookingLocation, updateType: Int) {
        // Unknown booking ids are ignored. Otherwise both the database and the loaded book are
        // updated, so the notification shows the new destination.
        val book = dbSource.getBook(bookId)
        book?.let {
            val message = when (updateType) {
                2 -> {
                    val list = listOf(destination)
                    dbSource.updateExDestinationLocal(bookId, list)
                    book.extraDestinations = list
                    context.getString(R.string.booking_edit_by_driver)
                }
                3 -> {
                    context.getString(R.string.booking_edit_by_dispatcher).also {
                        dbSource.updateDestination(bookId, destination)
                        book.destination = destination
                    }
                }
                else -> {
                    context.getString(R.string.booking_edit_by_driver).also {
                        dbSource.updateDestination(bookId, destination)
                        book.destination = destination
                    }
                }
            }
            notification.pushNotificationBook(book, message)
        }
    }

    fun sendMessage(action: String, queries: JSONObject, clazz: Class<Message>): Deferred<Message> {
        // Sends the payload under the given action through the same emitWOOAsync path that ack
        // uses, and returns the Message reply as a Deferred.
        return emitWOOAsync(action, queries, clazz)
    }
}
