package com.ralvalix.pegasus.ui.book.detail

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MyBookDetailActivityTest {
    private fun place(address: String, lat: Double, lng: Double) =
            JSONObject().put("address", address).put("geo", JSONArray().put(lng).put(lat))

    /** A booking pushed to [repo]'s user as "nb", then accepted by a driver. */
    private fun accepted(repo: Repository): String {
        val userId = repo.userInfo!!.userId!!
        val bookId = (100000000L + (Math.random() * 899999999).toLong()).toString()
        val info = JSONObject().put("bookId", bookId).put("fleetId", repo.fleetId).put("status", 0).put("vehicleTypeRequest", "Sedan")
                .put("pickup", place("1 Pickup Road", 3.1400, 101.6900)).put("destination", place("9 Far Street", 3.2000, 101.7500))
        Stand.push("nb", JSONObject().put("info", info), to = userId)
        waitFor(what = "booking stored") { repo.getBook(bookId) != null }
        info.put("status", 1).put("driverUserId", "drv$bookId").put("driverFirstName", "Dan").put("driverLastName", "Lee")
                .put("driverPhone", "+60123456789").put("plateNumber", "WXY 123").put("vehicleModel", "Vios").put("vehicleMake", "Toyota")
        Stand.push("accept", JSONObject().put("bookId", bookId).put("info", info), to = userId)
        waitFor(what = "accepted") { repo.getBook(bookId)?.driverUserId != null }
        return bookId
    }

    private fun detail(bookId: String) = open(MyBookDetailActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), MyBookDetailActivity::class.java).putExtra("bookId", bookId)).get()

    private fun dialog(after: Any? = null): AlertDialog {
        waitFor(what = "dialog") { ShadowDialog.getLatestDialog().let { it !== after && it?.isShowing == true } }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun text(a: MyBookDetailActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun showsBookingAndChangesDestinationAfterFareConfirm() {
        val repo = signIn()
        val bookId = accepted(repo)
        repo.addRecentLocation(Book().apply { destination = BookingLocation().apply { address = "5 New Avenue"; geo = doubleArrayOf(101.80, 3.25) } })
        val a = detail(bookId)
        assertEquals("From: 1 Pickup Road", text(a, R.id.tvPickup))
        assertEquals("To: 9 Far Street", text(a, R.id.tvDestination))
        assertEquals("Driver: Dan Lee", text(a, R.id.tvDriver))
        a.findViewById<Button>(R.id.btnChangeDestination).performClick()
        val pick = dialog()
        val list = pick.listView
        val at = (0 until list.adapter.count).first { list.adapter.getItem(it) == "5 New Avenue" }
        list.performItemClick(null, at, 0)
        val confirm = dialog(pick)
        assertTrue(confirm.findViewById<TextView>(android.R.id.message)!!.text.startsWith("The new fare is"))
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor(what = "updated") { text(a, R.id.tvInfo) == "Booking updated" }
        assertEquals("To: 5 New Avenue", text(a, R.id.tvDestination))
        assertEquals("5 New Avenue", Stand.state().getJSONObject("books").getJSONObject(bookId).getJSONObject("destination").getString("address"))
    }
}
