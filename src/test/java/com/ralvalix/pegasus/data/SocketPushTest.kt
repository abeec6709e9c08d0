/*
 * Drives server pushes end to end against the Stand test server. Each test signs in, posts an
 * event for the signed-in user to Stand's "/_push" endpoint, and then waits for the result:
 * notification text, Repository state or an Otto bus event. Heard is registered on the bus in
 * setUp and unregistered in tearDown, so the events it subscribes to during one test collect in
 * one list that tests filter by type. pushTo returns Stand's JSON reply, and its "data" object
 * carries ids that tests reuse as acknowledgement or notification keys.
 */
package com.ralvalix.pegasus.data

import android.app.NotificationManager
import android.widget.TextView
import com.mivitra.lib.library.BusProvider
import com.mivitra.lib.library.util.NumberUtils
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.Stand
import com.ralvalix.pegasus.data.model.book.Message
import com.ralvalix.pegasus.data.network.event.SocketEvent
import com.ralvalix.pegasus.data.network.response.BookCancelResponse
import com.ralvalix.pegasus.data.network.response.PayTnGModel
import com.ralvalix.pegasus.data.network.response.RequestChangeMethodResponse
import com.ralvalix.pegasus.data.network.response.TopUpTnGResponse
import com.ralvalix.pegasus.data.source.Repository
import com.ralvalix.pegasus.data.source.remote.ServiceUtils
import com.ralvalix.pegasus.data.source.remote.SocketService
import com.ralvalix.pegasus.open
import com.ralvalix.pegasus.signIn
import com.ralvalix.pegasus.started
import com.ralvalix.pegasus.ui.home.event.InboxEvent
import com.ralvalix.pegasus.ui.sign.SignInActivity
import com.ralvalix.pegasus.ui.trip.event.UpdateBookEvent
import com.ralvalix.pegasus.ui.trip.event.UpdateLocationEvent
import com.ralvalix.pegasus.waitFor
import com.squareup.otto.Subscribe
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class SocketPushTest {
    /**
     * Created anew with each test instance, since JUnit 4 builds one instance per test method, so
     * event counts such as "exactly two InboxEvents" only see this test's posts.
     */
    private val heard = Heard()
    private lateinit var repo: Repository
    /**
     * userId of the signed-in account; every push in these tests is addressed to it through
     * pushTo's "to" field.
     */
    private lateinit var user: String

    @Before
    fun setUp() {
        // signedIn returns only after the bookings refresh that follows register, so bookings
        // pushed afterwards are not wiped by that refresh.
        repo = signedIn()
        user = repo.userInfo!!.userId!!
        // Registered after sign-in, so events posted during sign-in are not recorded.
        BusProvider.getInstance().register(heard)
    }

    @After
    fun tearDown() = BusProvider.getInstance().unregister(heard)

    private fun push(event: String, data: Any) = pushTo(event, data, user)
    /**
     * Builds the "nb" payload: an info object with bookId and status, and a pickup whose geo array
     * is longitude then latitude.
     */
    private fun book(id: String, status: Int = 0) = JSONObject().put("info", JSONObject().put("bookId", id).put("status", status)
            .put("pickup", JSONObject().put("address", "Main St 1").put("geo", JSONArray().put(101.69).put(3.14))))

    /**
     * Polls until the notification with this id shows exactly this text, so a step waits for the
     * newest text rather than any earlier one.
     */
    private fun shows(id: Int, text: String) = waitFor(what = text) { note(id) == text }

    @Test
    fun tripPushesCarryOneBookingFromAcceptToReceipt() {
        // newId appends System.nanoTime, so booking ids differ from those created by earlier tests
        // on the same Stand server.
        val b = newId("B")
        // The accept payload alone carries status 1 and the driver fields, and the stored booking
        // is expected to take them all from it.
        val accept = push("accept", JSONObject().put("bookId", b).put("info", JSONObject().put("bookId", b).put("status", 1)
                .put("driverUserId", "drv-$b").put("driverFirstName", "Ann").put("plateNumber", "AB 123")))
        // A booking's notifications use bookId.hashCode() as their id, so each later push in this
        // trip replaces the same notification and shows checks its latest text.
        shows(b.hashCode(), str(R.string.request_accepted))
        repo.getBook(b)!!.let { assertEquals(1, it.status); assertEquals("Ann", it.driverFirstName); assertEquals("AB 123", it.plateNumber) }
        // Stand's reply carries the id of the pushed message; the test then waits until Stand's
        // state lists an ack containing that id.
        val ackId = accept.getJSONObject("data").getString("id")
        waitFor(what = "ack") { Stand.state().getJSONArray("acks").toString().contains(ackId) }

        push("arrive", JSONObject().put("bookId", b))
        shows(b.hashCode(), str(R.string.lib_driver_arrived))
        assertEquals(1, repo.getBook(b)!!.status)
        // The pickup payload is the bare bookId string, not an object, which pushTo accepts
        // because data is typed Any.
        push("pickup", b)
        shows(b.hashCode(), app.getString(R.string.ride_status_changed, str(R.string.status_pickup)))
        assertEquals(2, repo.getBook(b)!!.status)
        push("drop", JSONObject().put("bookId", b).put("destination", JSONObject().put("address", "Central Station").put("geo", JSONArray().put(101.68).put(3.13))))
        shows(b.hashCode(), app.getString(R.string.ride_status_changed, str(R.string.status_drop_off)))
        repo.getBook(b)!!.let { assertEquals(3, it.status); assertEquals("Central Station", it.destination!!.address) }
        push("complete", JSONObject().put("bookId", b).put("receipt", JSONObject().put("fare", 10).put("tip", 2.5).put("total", 12.5)))
        shows(b.hashCode(), str(R.string.lib_trip_completed))
        assertEquals(12.5, repo.getReceipt(b)!!.total, 0.001)
        assertEquals(3, repo.getBook(b)!!.status)
        // Five pushes are expected to yield exactly three UpdateBookEvents for this booking, with
        // statuses 1, 1 and 3 in that order.
        waitFor(what = "book events") { heard.of<UpdateBookEvent>().count { it.book.bookId == b } == 3 }
        assertEquals(listOf(1, 1, 3), heard.of<UpdateBookEvent>().filter { it.book.bookId == b }.map { it.book.status })
    }

    @Test
    fun cancelPushAndCancelResultRemoveOnlyTheCancelledBooking() {
        // Three fresh bookings let the test show that cancelling one leaves the others stored.
        val (b1, b2, b3) = listOf(newId("C"), newId("D"), newId("E"))
        listOf(b1, b2, b3).forEach { push("nb", book(it)) }
        waitFor(what = "new bookings") { listOf(b1, b2, b3).all { repo.getBook(it) != null } }
        // An "nb" booking with status 0 shows the request_accepted text.
        assertEquals(str(R.string.request_accepted), note(b1.hashCode()))

        push("cancel", JSONObject().put("bookId", b1))
        shows(b1.hashCode(), str(R.string.lib_booking_cancelled))
        assertNull(repo.getBook(b1))
        // updateStatus -1 on the posted book marks the removal event.
        waitFor(what = "cancel event") { heard.of<UpdateBookEvent>().any { it.book.bookId == b1 && it.book.updateStatus == -1 } }

        push("cancelResult", JSONObject().put("returnCode", 0).put("bookId", b2))
        repo.cancelBook(ServiceUtils.getJSONCancelJob(repo.fleetId, b3))
        waitFor(what = "own cancel") { heard.of<BookCancelResponse>().any { it.bookId == b3 } }
        assertNull(repo.getBook(b3))
        assertNotNull(repo.getBook(b2))
        waitFor(what = "cancel event") { heard.of<UpdateBookEvent>().any { it.book.bookId == b3 && it.book.updateStatus == -1 } }
        // Stand's "done" record for b3 with status 6 shows the cancel request reached the server.
        assertEquals(6, Stand.state().getJSONObject("done").getJSONObject(b3).getInt("status"))
    }

    @Test
    fun reservationChatAndInboxPushesAreStoredPostedAndNotified() {
        val b = newId("R")
        // Status 4 selects the reservation text instead of request_accepted.
        push("nb", book(b, 4))
        shows(b.hashCode(), str(R.string.request_reservation_accepted))
        assertEquals(4, repo.getBook(b)!!.status)

        val chatId = newId("M")
        push("chat", JSONObject().put("id", chatId).put("bookId", b).put("message", "At the gate"))
        // Chat notifications are keyed by the hash of "chat" plus bookId, so they sit beside the
        // booking's notification rather than replacing it.
        shows("chat$b".hashCode(), "At the gate")
        val stored = repo.getMessages(b)!!.single { it.id == chatId }
        assertEquals("At the gate", stored.message)
        // A pushed chat is stored as received, not sent.
        assertFalse(stored.isSender)
        waitFor(what = "message posted") { heard.of<Message>().any { it.id == chatId && it.bookId == b } }

        // inboxNumber persists across tests, so the check is relative to a snapshot.
        val before = repo.inboxNumber
        // The notification for an inbox push is keyed by the hash of the "_id" in Stand's reply.
        val inbox = push("newInbox", JSONObject().put("title", "Week promo")).getJSONObject("data").getString("_id")
        push("newInbox", JSONObject().put("title", "Fares"))
        waitFor(what = "inbox count") { repo.inboxNumber == before + 2 }
        shows(inbox.hashCode(), str(R.string.lib_new_inbox))
        waitFor(what = "inbox events") { heard.of<InboxEvent>().size == 2 }
    }

    @Test
    fun editAndDestinationPushesRewriteTheStoredBooking() {
        val b = newId("U")
        fun place(address: String) = JSONObject().put("address", address).put("geo", JSONArray().put(101.7).put(3.1))
        // Adds bookId to the payload, pushes it, and waits for the expected notification text, so
        // each assertion that follows runs only after that push was handled.
        fun edited(event: String, text: Int, data: JSONObject) = push(event, data.put("bookId", b)).also { shows(b.hashCode(), str(text)) }
        push("nb", book(b))
        waitFor(what = "new booking") { repo.getBook(b) != null }
        edited("updateBDestination", R.string.booking_edit_by_driver, JSONObject().put("destination", place("Airport T1")))
        assertEquals("Airport T1", repo.getBook(b)!!.destination!!.address)
        edited("updateDestinationMD", R.string.booking_edit_by_dispatcher, JSONObject().put("destination", place("Harbour")))
        assertEquals("Harbour", repo.getBook(b)!!.destination!!.address)
        edited("updateBExtraDestination", R.string.booking_edit_by_driver, JSONObject().put("extraDestination", JSONArray().put(place("Stop A")).put(place("Stop B"))))
        // Two extra stops are pushed but only "Stop A" is expected to be stored.
        assertEquals(listOf("Stop A"), repo.getBook(b)!!.extraDestinations!!.map { it.address })
        edited("stoppedDispatch", R.string.lib_dispatch_stopped, JSONObject())
        assertTrue(repo.getBook(b)!!.stoppedDispatch)
        edited("matched_booking", R.string.lib_booking_matched, JSONObject())
        // A matched_booking push is expected to set status 1.
        assertEquals(1, repo.getBook(b)!!.status)
        edited("editBooking", R.string.booking_edit_by_dispatcher, JSONObject().put("info", JSONObject().put("bookId", b).put("status", 1).put("note", "Gate 3")))
        assertEquals("Gate 3", repo.getBook(b)!!.note)
        edited("noDriver", R.string.lib_no_driver, JSONObject())
        // A noDriver push removes the booking from the store.
        assertNull(repo.getBook(b))
    }

    @Test
    fun walletPaymentAndLocationPushesReachTheBusAndKickOutSignsOut() {
        // The top-up notification is keyed by the hash of its own text, so the same string is
        // built here both to find it and to compare it.
        val topup = app.getString(R.string.lib_topup_successful, NumberUtils.roundNumber("USD", 20.0))
        push("topupSuccessful", JSONObject().put("amount", 20).put("currencyISO", "USD"))
        shows(topup.hashCode(), topup)
        val b = newId("W")
        push("payByWallet", JSONObject().put("response", JSONObject().put("bookId", b).put("amount", 7.5).put("currencyISO", "USD")))
        shows(b.hashCode(), app.getString(R.string.lib_pay_by_wallet, NumberUtils.roundNumber("USD", 7.5)))
        push("request_change_payment_method", JSONObject().put("bookId", b))
        push("f3", JSONObject().put("userId", "drv9").put("lat", 3.1).put("lon", 101.6))
        // Waits only for the event of the last push; the single() checks after it expect each
        // earlier push to have posted its event exactly once.
        waitFor(what = "bus events") { heard.of<UpdateLocationEvent>().any { it.userId == "drv9" && it.lat == 3.1 } }
        assertEquals(20.0, heard.of<TopUpTnGResponse>().single().amount, 0.0)
        assertEquals(b, heard.of<PayTnGModel.Response>().single().bookId)
        assertEquals(b, heard.of<RequestChangeMethodResponse>().single().bookId)
        shows(str(R.string.lib_change_payment_method).hashCode(), str(R.string.lib_change_payment_method))

        push("doAnything", JSONObject().put("action", "other").put("msg", "Ignored"))
        push("doAnything", JSONObject().put("action", "kickOut").put("code", "gone").put("msg", "Bye"))
        waitFor(what = "kicked out") { heard.of<SocketEvent>().any { it.status == "doAnything" } }
        assertEquals("Bye", heard.of<SocketEvent>().single { it.status == "doAnything" }.data)
        assertNull(repo.userInfo)
        assertFalse(repo.connected)
        // The kickOut "msg" is expected in the error view of the SignInActivity started by the
        // sign-out.
        assertEquals("Bye", open(SignInActivity::class.java, started(SignInActivity::class.java)).get().findViewById<TextView>(R.id.tvError).text.toString())
    }

    @Test
    fun forceUpdateAsksOnlyForNewerVersionsAndDuplicatedAccountSignsOut() {
        // Two forceUpdate pushes with different minRevSupport strings; single() below expects
        // exactly one of them to produce a reconnect event.
        push("forceUpdate", JSONObject().put("packageId", "com.apptaxi.pax").put("minRevSupport", "apptaxi_p_4.6.4000"))
        push("forceUpdate", JSONObject().put("packageId", "com.apptaxi.pax").put("minRevSupport", "4.7.0"))
        waitFor(what = "update event") { heard.of<SocketEvent>().any { it.status == "reconnect" } }
        val update = heard.of<SocketEvent>().single { it.status == "reconnect" }
        assertEquals(SocketEvent.ACTION_FORCE_UPDATE_APP, update.action)
        assertEquals("com.apptaxi.pax", update.data)

        push("duplicatedAccount", JSONObject())
        waitFor(what = "signed out") { heard.of<SocketEvent>().any { it.status == "duplicatedAccount" } }
        assertNull(repo.userInfo)
        assertFalse(repo.connected)
        // A duplicated-account sign-out starts SignInActivity with no EXTRA_MESSAGE.
        assertNull(started(SignInActivity::class.java).getStringExtra(SignInActivity.EXTRA_MESSAGE))
    }

    @Test
    fun sessionRegistersAgainAfterEachKindOfDisconnectUntilARefusedRegisterSignsOut() {
        // Stand counts register logins per user; 0 when none is recorded.
        fun logins() = Stand.state().getJSONObject("users").getJSONObject(user).optInt("logins")
        // Waits up to 30 seconds for the expected login count and a live connection, then proves
        // the new session still receives pushes.
        fun registersAndHears(times: Int) {
            waitFor(30000, "register $times") { logins() == times && repo.connected }
            val before = repo.inboxNumber
            push("newInbox", JSONObject())
            waitFor(what = "push heard after register $times") { repo.inboxNumber == before + 1 }
        }
        // Sign-in itself registered once.
        assertEquals(1, logins())
        // "_drop" makes Stand drop the connection; the variant with server true is the second kind
        // of disconnect tested.
        push("_drop", JSONObject())
        registersAndHears(2)
        push("_drop", JSONObject().put("server", true))
        registersAndHears(3)
        repo.disconnect()
        waitFor(what = "disconnected") { !repo.connected }
        // After an explicit disconnect, creating SocketService is expected to connect and register
        // again.
        val service = Robolectric.buildService(SocketService::class.java).create()
        registersAndHears(4)
        // Stand now answers register with the duplicate-account code, which must end in a
        // sign-out.
        Stand.set(JSONObject().put("register", JSONObject().put("returnCode", SocketEvent.ACTION_DUPLICATE_ACCOUNT)))
        try {
            push("_drop", JSONObject())
            waitFor(30000, "register refused") { heard.of<SocketEvent>().any { it.action == SocketEvent.ACTION_DUPLICATE_ACCOUNT } }
        } finally {
            // Reset in finally so that a failed wait cannot leave Stand refusing every register
            // for later tests.
            Stand.set(JSONObject().put("register", JSONObject.NULL))
        }
        assertNull(repo.userInfo)
        started(SignInActivity::class.java)
        service.destroy()
    }
}

class Heard {
    /**
     * A copy-on-write list lets the test thread iterate while handlers append.
     */
    val all = CopyOnWriteArrayList<Any>()
    @Subscribe fun on(e: UpdateBookEvent) { all += e }
    @Subscribe fun on(e: InboxEvent) { all += e }
    @Subscribe fun on(e: Message) { all += e }
    @Subscribe fun on(e: SocketEvent) { all += e }
    @Subscribe fun on(e: BookCancelResponse) { all += e }
    @Subscribe fun on(e: TopUpTnGResponse) { all += e }
    @Subscribe fun on(e: PayTnGModel.Response) { all += e }
    @Subscribe fun on(e: RequestChangeMethodResponse) { all += e }
    @Subscribe fun on(e: UpdateLocationEvent) { all += e }
    inline fun <reified T> of() = all.filterIsInstance<T>()
}

internal val app get() = RuntimeEnvironment.getApplication()

/** signIn, past the bookings refresh that follows register (it replaces the stored bookings). */
internal fun signedIn(): Repository = signIn().also {
    // generateSequence drains Robolectric's started-activity intents until one with a component
    // appears, consuming them so later started() checks see newer intents.
    waitFor(what = "sign-in done") { generateSequence { shadowOf(app).nextStartedActivity }.any { it.component != null } }
}
internal fun str(id: Int): String = app.getString(id)
internal fun newId(prefix: String) = prefix + System.nanoTime()

/**
 * Returns null when no notification with this id is posted.
 */
internal fun note(id: Int): String? = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)
        ?.extras?.getCharSequence(android.app.Notification.EXTRA_TEXT)?.toString()

/** Stand.push for any payload (a bare string too). */
internal fun pushTo(event: String, data: Any, to: String): JSONObject {
    // Stand expects event, data and the target userId in one JSON body.
    val body = JSONObject().put("event", event).put("data", data).put("to", to).toString()
    val request = Request.Builder().url(Stand.url + "/_push").post(RequestBody.create(MediaType.parse("application/json"), body)).build()
    // The call runs synchronously; use closes the response after its body is parsed.
    return OkHttpClient().newCall(request).execute().use { JSONObject(it.body()!!.string()) }
}

/** The reply of a socket request, idling the main looper meanwhile. */
internal fun <T> Deferred<T>.result(ms: Long = 15000): T {
    // waitFor idles the main looper while polling, so await then returns at once or rethrows the
    // Deferred's failure.
    waitFor(ms, "reply") { isCompleted }
    return runBlocking { await() }
}
