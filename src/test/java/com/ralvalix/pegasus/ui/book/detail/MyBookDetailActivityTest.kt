/*
 * Drives the booking detail screen through a booking that Stand pushes to a signed-in passenger
 * and then marks accepted by a driver, and checks both the screen's text and Stand's stored state.
 * signedIn and accepted set up that booking, and each test then opens the screen with its id as
 * the "bookId" extra. Pickers and confirmations are AlertDialogs: choose picks an address from a
 * list dialog, dialog waits for the next one showing, and edit finds its text field. push sends an
 * event again until Stand reports it delivered.
 */
package com.ralvalix.pegasus.ui.book.detail

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.gson.Gson
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.Stand
import com.ralvalix.pegasus.data.model.book.Book
import com.ralvalix.pegasus.data.source.Repository
import com.ralvalix.pegasus.open
import com.ralvalix.pegasus.signIn
import com.ralvalix.pegasus.waitFor
import com.mivitra.mapprovider.model.BookingLocation
import org.json.JSONArray
import org.json.JSONObject
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MyBookDetailActivityTest {
    private fun detail(bookId: String) = open(MyBookDetailActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), MyBookDetailActivity::class.java).putExtra("bookId", bookId)).get()

    private fun text(a: MyBookDetailActivity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun click(a: MyBookDetailActivity, id: Int) = a.findViewById<View>(id).performClick()
    /**
     * Reads the booking as Stand keeps it, so the assertions see what reached Stand and not only
     * what the screen shows.
     */
    private fun book(id: String) = Stand.state().getJSONObject("books").getJSONObject(id)

    @Test
    fun showsBookingAndChangesDestinationAfterFareConfirm() {
        val repo = signedIn()
        val bookId = accepted(repo)
        repo.addRecentLocation(Book().apply { destination = BookingLocation().apply { address = "5 New Avenue"; geo = doubleArrayOf(101.80, 3.25) } })
        val a = detail(bookId)
        assertEquals("Status: accepted", text(a, R.id.tvStatus))
        assertEquals("From: 1 Pickup Road", text(a, R.id.tvPickup))
        assertEquals("To: 9 Far Street", text(a, R.id.tvDestination))
        assertEquals("Driver: Dan Lee", text(a, R.id.tvDriver))
        // The picker is passed to dialog as the one to skip, so the confirm dialog that follows it
        // is found rather than the picker itself.
        val confirm = dialog(choose(a, R.id.btnChangeDestination, "5 New Avenue"))
        assertTrue(confirm.findViewById<TextView>(android.R.id.message)!!.text.startsWith("The new fare is"))
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor(what = "updated") { text(a, R.id.tvInfo) == "Booking updated" }
        assertEquals("To: 5 New Avenue", text(a, R.id.tvDestination))
        assertEquals("5 New Avenue", book(bookId).getJSONObject("destination").getString("address"))
    }

    @Test
    fun extraStopIsCheckedAgainstPickupAndDestinationAgainstTheStop() {
        val repo = signedIn()
        val bookId = accepted(repo)
        repo.addRecentLocation(Book().apply {
            pickup = BookingLocation().apply { address = "1 Pickup Road"; geo = doubleArrayOf(101.6901, 3.1401) }
            destination = BookingLocation().apply { address = "7 Mid Lane"; geo = doubleArrayOf(101.72, 3.17) }
        })
        val a = detail(bookId)
        // Choosing the pickup's own address as a stop is refused with a message and no confirm
        // dialog, so only the info text is awaited.
        choose(a, R.id.btnExtraStop, "1 Pickup Road")
        waitFor(what = "same pickup") { text(a, R.id.tvInfo) == "That place is the pickup" }
        dialog(choose(a, R.id.btnExtraStop, "7 Mid Lane")).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor(what = "stop added") { text(a, R.id.tvExtraStop) == "Stop: 7 Mid Lane" }
        assertEquals("7 Mid Lane", book(bookId).getJSONArray("extraDestinations").getJSONObject(0).getString("address"))
        // Once 7 Mid Lane is a stop it can't also become the destination: the screen refuses and
        // the destination stays 9 Far Street.
        choose(a, R.id.btnChangeDestination, "7 Mid Lane")
        waitFor(what = "same stop") { text(a, R.id.tvInfo) == "That place is already on the route" }
        assertEquals("To: 9 Far Street", text(a, R.id.tvDestination))
    }

    @Test
    fun noteTipAndSharedLocationReachTheServer() {
        val repo = signedIn()
        val bookId = accepted(repo)
        val a = detail(bookId)
        click(a, R.id.btnEditNote)
        var d = dialog()
        edit(d).setText("Gate B")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor(what = "note") { text(a, R.id.tvNote) == "Note: Gate B" }
        click(a, R.id.btnTip)
        // Passing the note dialog as after keeps a note dialog that is not yet dismissed from
        // being taken for the tip dialog.
        d = dialog(d)
        edit(d).setText("15")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor(what = "tip") { text(a, R.id.tvTip) == "Tip: 15%" }
        val share = a.findViewById<Switch>(R.id.swShareLocation)
        assertEquals(View.VISIBLE, share.visibility)
        share.performClick()
        dialog(d).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor(what = "shared") { repo.getBook(bookId)!!.isShareLocationByBook }
        assertTrue(book(bookId).getBoolean("isShareLocationByBook"))
        assertEquals("Gate B", book(bookId).getString("note"))
        assertEquals(15, book(bookId).getInt("tip"))
    }

    @Test
    fun cancelShowsTheFeeThenEndsTheBooking() {
        val repo = signedIn()
        val bookId = accepted(repo)
        val a = detail(bookId)
        // Rebuilds the stored booking as JSON with only the driver's first name changed, so the
        // pushed update differs from what the screen shows by that one field.
        val info = JSONObject(Gson().toJson(repo.getBook(bookId))).put("driverFirstName", "Max")
        push("updateBooking", JSONObject().put("bookId", bookId).put("info", info), repo.userInfo!!.userId!!)
        waitFor(what = "refreshed") { text(a, R.id.tvDriver) == "Driver: Max Lee" }
        click(a, R.id.btnCancelBook)
        val d = dialog()
        assertTrue(d.findViewById<TextView>(android.R.id.message)!!.text.startsWith("Cancelling costs \$2"))
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor(what = "closed") { a.isFinishing }
        assertNull(repo.getBook(bookId))
        assertEquals(6, Stand.state().getJSONObject("done").getJSONObject(bookId).getInt("status"))
    }

    @Test
    fun tracksDriverShowsRouteDriverLinkAndSos() {
        val repo = signedIn()
        val bookId = accepted(repo)
        val userId = repo.userInfo!!.userId!!
        // A contact with autoAlert set is stored first, so the SOS later reports 1 contact.
        // runBlocking waits for the call to finish before the screen opens.
        runBlocking { repo.addContact(hashMapOf("name" to "Mum", "autoAlert" to true, "phone" to hashMapOf("country" to "60", "number" to "123456789"))) }
        // The position event names the driver as "drv" plus the booking id, which is the
        // driverUserId that accepted gave the booking. The screen prints the position to five
        // decimals, so 3.15 becomes "3.15000".
        Stand.push("f3", JSONObject().put("userId", "drv$bookId").put("lat", 3.15).put("lon", 101.70), to = userId)
        val a = detail(bookId)
        click(a, R.id.btnTrack)
        waitFor(what = "tracked") { text(a, R.id.tvInfo) == "Driver at 3.15000, 101.70000" }
        Stand.push("f3", JSONObject().put("userId", "drv$bookId").put("lat", 3.16).put("lon", 101.71), to = userId)
        waitFor(what = "moved") { text(a, R.id.tvInfo) == "Driver at 3.16000, 101.71000" }
        click(a, R.id.btnRoute)
        waitFor(what = "route") { text(a, R.id.tvInfo).startsWith("Route: 6.3 km") }
        click(a, R.id.btnDriverInfo)
        waitFor(what = "driver info") { text(a, R.id.tvInfo) == "Dan Lee · +60123456789" }
        // Drains every intent started so far, so the wait below can only catch the one that the
        // share button starts.
        while (shadowOf(a).nextStartedActivity != null) Unit
        click(a, R.id.btnShareLink)
        var started: Intent? = null
        waitFor(what = "share") { shadowOf(a).nextStartedActivity?.also { started = it } != null }
        // The started intent wraps the share intent in EXTRA_INTENT, and the link is that inner
        // intent's EXTRA_TEXT.
        val link = started!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(link, link.endsWith("/track/$bookId"))
        click(a, R.id.btnSos)
        waitFor(what = "sos sent") { ShadowToast.getTextOfLatestToast() == "Emergency alert sent to 1 contacts" }
        assertEquals("tel:911", shadowOf(a).nextStartedActivity.data.toString())
        val sos = Stand.state().getJSONArray("sos")
        assertTrue((0 until sos.length()).any { sos.getJSONObject(it).optString("bookId") == bookId })
    }

    /**
     * Clicks the button that opens an address list, then clicks the row whose adapter item equals
     * address; first throws if no row matches. The list dialog is returned so callers can hand it
     * to dialog as the one to skip.
     */
    private fun choose(a: MyBookDetailActivity, button: Int, address: String): AlertDialog {
        click(a, button)
        val pick = dialog()
        pick.listView.run { performItemClick(null, (0 until adapter.count).first { adapter.getItem(it) == address }, 0) }
        return pick
    }

    private fun edit(d: AlertDialog): EditText {
        // Searches depth-first from the dialog's decor view for the first EditText; the !! fails
        // the test if there is none.
        fun find(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(d.window!!.decorView)!!
    }
}

/**
 * Builds a location in the shape Stand expects, with geo ordered longitude then latitude: place("1
 * Pickup Road", 3.1400, 101.6900) gives geo [101.69, 3.14].
 */
private fun place(address: String, lat: Double, lng: Double) =
        JSONObject().put("address", address).put("geo", JSONArray().put(lng).put(lat))

/** A new passenger, once the sign-in has opened its next screen: after its booking list (getLB), which replaces the stored ones. */
internal fun signedIn(): Repository = signIn().also {
    val app = shadowOf(RuntimeEnvironment.getApplication())
    // Each poll pops started intents off the application until one names a component, skipping
    // those without one. This uses up the sign-in's own starts before the test starts its own.
    waitFor(what = "sign-in done") { generateSequence { app.nextStartedActivity }.any { it.component != null } }
}

/** A booking pushed to [repo]'s user as "nb", then accepted by a driver. */
internal fun accepted(repo: Repository): String {
    val userId = repo.userInfo!!.userId!!
    // Random nine-digit id made of 100000000 plus up to 899999998. For example, Math.random() 0.5
    // gives 100000000 + 449999999 = 549999999.
    val bookId = (100000000L + (Math.random() * 899999999).toLong()).toString()
    val info = JSONObject().put("bookId", bookId).put("fleetId", repo.fleetId).put("status", 0).put("vehicleTypeRequest", "Sedan")
            .put("pickup", place("1 Pickup Road", 3.1400, 101.6900)).put("destination", place("9 Far Street", 3.2000, 101.7500))
    push("nb", JSONObject().put("info", info), userId)
    // "accept" is pushed only once "nb" has stored the booking, so the acceptance finds a booking
    // to update.
    waitFor(what = "booking stored") { repo.getBook(bookId) != null }
    // Reuses the same info object, now with status 1 and the driver fields that the detail screen
    // prints, such as "Dan Lee".
    info.put("status", 1).put("driverUserId", "drv$bookId").put("driverFirstName", "Dan").put("driverLastName", "Lee")
            .put("driverPhone", "+60123456789").put("plateNumber", "WXY 123").put("vehicleModel", "Vios").put("vehicleMake", "Toyota")
    push("accept", JSONObject().put("bookId", bookId).put("info", info), userId)
    waitFor(what = "accepted") { repo.getBook(bookId)?.driverUserId != null }
    return bookId
}

internal fun dialog(after: Any? = null): AlertDialog {
    var found: AlertDialog? = null
    waitFor(what = "dialog") {
        // Takes the latest shown AlertDialog that is still showing and is not after, compared by
        // identity; with after null, any dialog that is showing counts.
        found = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { it !== after && it.isShowing }
        found != null
    }
    return found!!
}

/**
 * Pushes again on each poll until Stand's answer counts more than zero deliveries, so an event
 * that reached no one is repeated rather than lost.
 */
internal fun push(event: String, data: JSONObject, to: String) =
        waitFor(what = "$event delivered") { Stand.push(event, data, to).getInt("delivered") > 0 }
