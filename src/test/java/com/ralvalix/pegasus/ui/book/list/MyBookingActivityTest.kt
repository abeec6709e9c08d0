/*
 * Checks the booking list screen and its receipt adapter. The screen has two lists, current
 * bookings and finished trips, switched by a button; a row in the first opens that booking. The
 * adapter's rows show payment state, hidden fares and extra stops, and must be reset correctly
 * when a view is reused. Bookings are made through the repository with book, and one of them is
 * completed through a Stand push before the screen opens.
 */
package com.ralvalix.pegasus.ui.book.list

import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.google.gson.Gson
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.Stand
import com.ralvalix.pegasus.data.model.Receipt
import com.ralvalix.pegasus.data.source.Repository
import com.ralvalix.pegasus.open
import com.ralvalix.pegasus.signIn
import com.ralvalix.pegasus.ui.book.detail.MyBookDetailActivity
import com.ralvalix.pegasus.ui.book.list.finish.ReceiptAdapter
import com.ralvalix.pegasus.waitFor
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyBookingActivityTest {
    @Test
    fun showsCurrentBookingsAndFinishedTrips() {
        val repository = signIn()
        val current = book(repository, "Jalan Ampang 1")
        val done = book(repository, "Jalan Tun Razak 9")
        // Completing one of the two bookings moves it to finished trips. The wait on Stand's
        // receipts makes sure the receipt exists before the screen loads, so the current list
        // should then hold only the other booking.
        Stand.push("complete", JSONObject().put("bookId", done), to = repository.userInfo!!.userId)
        waitFor(what = "receipt at the stand-in") { Stand.state().getJSONObject("receipts").has(done) }
        val activity = open(MyBookingActivity::class.java).get()
        val books = activity.findViewById<ListView>(R.id.lvBooking)
        waitFor(what = "current bookings") { books.adapter?.count == 1 }
        // Rows of the current list read "#" plus the booking id, then " · " and the pickup
        // address.
        assertEquals("#$current · Jalan Ampang 1", books.adapter.getItem(0))
        books.performItemClick(null, 0, 0)
        val detail = shadowOf(activity).nextStartedActivity
        assertEquals(MyBookDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(current, detail.getStringExtra("bookId"))
        // The finished button swaps the lists: receipts become visible and current bookings are
        // hidden.
        activity.findViewById<Button>(R.id.btnFinished).performClick()
        val receipts = activity.findViewById<ListView>(R.id.lvReceipt)
        assertEquals(View.VISIBLE, receipts.visibility)
        assertEquals(View.GONE, books.visibility)
        waitFor(what = "finished trips") { receipts.adapter.count == 1 }
        val row = receipts.adapter.getView(0, null, receipts)
        assertEquals("#$done", row.findViewById<TextView>(com.apptaxi.pax.R.id.tvBookID).text.toString())
        assertEquals("Jalan Tun Razak 9", row.findViewById<TextView>(com.apptaxi.pax.R.id.tvPickup).text.toString())
        assertEquals("Paid by cash", row.findViewById<TextView>(com.apptaxi.pax.R.id.tvStatus).text.toString())
        assertEquals(View.GONE, activity.findViewById<TextView>(R.id.tvEmpty).visibility)
    }

    @Test
    fun receiptRowsShowPaymentStateAndStops() {
        // There is no sign-in here: the adapter is built directly on the screen and its presenter
        // and fed receipts parsed by Gson, so only row rendering is checked.
        val activity = open(MyBookingActivity::class.java).get()
        val adapter = ReceiptAdapter(activity, activity.getPresenter()!!)
        // Every receipt shares the same bookId, completedTime and pickup, and json adds the fields
        // that vary.
        fun receipt(json: String) = Gson().fromJson("{bookId:'7',completedTime:'2024-05-01T10:00:00.000Z',pickup:'A',$json}", Receipt::class.java)
        adapter.addAll(receipt("paymentStatus:'partial',destination:'B',hideFare:true"),
                receipt("paymentStatus:'pending',destination:'B',extraDestination:[{address:'C'}]"),
                receipt("transactionStatus:'canceled',canceller:'driver'"))
        // Each row is built fresh with no view to reuse, so these first checks don't depend on
        // recycling.
        val rows = (0..2).map { adapter.getView(it, null, FrameLayout(activity)) }
        fun text(row: Int, id: Int) = rows[row].findViewById<TextView>(id).text.toString()
        assertEquals(activity.getString(R.string.partial_payment), text(0, com.apptaxi.pax.R.id.tvStatus))
        assertEquals(View.INVISIBLE, rows[0].findViewById<View>(com.apptaxi.pax.R.id.tvTotal).visibility)
        assertEquals("B", text(0, com.apptaxi.pax.R.id.tvDestination))
        assertEquals(View.GONE, rows[0].findViewById<View>(com.apptaxi.pax.R.id.tvExtraDestination).visibility)
        assertEquals(activity.getString(R.string.pending_payment), text(1, com.apptaxi.pax.R.id.tvStatus))
        assertEquals("C", text(1, com.apptaxi.pax.R.id.tvExtraDestination))
        assertEquals(R.drawable.ic_des_ex_2_dot, shadowOf(rows[1].findViewById<ImageView>(com.apptaxi.pax.R.id.imvAddress).drawable).createdFromResId)
        assertEquals("Canceled by driver", text(2, com.apptaxi.pax.R.id.tvStatus))
        assertEquals(View.VISIBLE, rows[2].findViewById<View>(com.apptaxi.pax.R.id.tvTotal).visibility)
        // Reuses row 1's view, which showed a destination and a stop, for the cancelled receipt
        // that has neither. Both fields must be hidden again and the icon set back.
        val recycled = adapter.getView(2, rows[1], FrameLayout(activity))
        assertEquals(listOf(View.GONE, View.GONE), listOf(com.apptaxi.pax.R.id.tvDestination, com.apptaxi.pax.R.id.tvExtraDestination).map { recycled.findViewById<View>(it).visibility })
        assertEquals(R.drawable.ic_pick_des_two_dot, shadowOf(recycled.findViewById<ImageView>(com.apptaxi.pax.R.id.imvAddress).drawable).createdFromResId)
    }
}

/** Books a ride now at the stand-in through the store's socket, from a typed pickup; gives its id. */
internal fun book(repository: Repository, pickup: String): String {
    // Longitude stays 101.69 while latitude falls between 3.14 and 3.24, so bookings in one test
    // are placed at random points along that band.
    val geo = JSONArray().put(101.69).put(3.14 + Math.random() / 10)
    val queries = JSONObject().put("fleetId", repository.fleetId).put("userId", repository.userInfo!!.userId)
            .put("pickup", JSONObject().put("address", pickup).put("geo", geo)).put("vehicleTypeRequest", "Sedan").put("pickUpTime", "Now")
    val answer = repository.makeBookAsync(queries)
    // Polling isCompleted waits for the answer; runBlocking then awaits an already completed
    // Deferred, which returns its result at once.
    waitFor(what = "booked") { answer.isCompleted }
    return runBlocking { answer.await() }.info!!.bookId!!
}
