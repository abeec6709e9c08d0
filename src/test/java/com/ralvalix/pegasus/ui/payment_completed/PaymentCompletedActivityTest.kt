/*
 * Tests the rating screen shown after a trip ends. completed() signs in, creates an accepted
 * booking, pushes "complete" and waits until the repository reports status 3. screen() then opens
 * PaymentCompletedActivity for that booking, and receipt() reads the stub's receipt record. One
 * test checks the receipt text, the tip choices and a submitted rating. The other checks that a
 * draft rating survives the screen being destroyed, that the payment card can be changed and that
 * skipping is recorded.
 */
package com.ralvalix.pegasus.ui.payment_completed

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RatingBar
import android.widget.TextView
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.Stand
import com.ralvalix.pegasus.data.source.Repository
import com.ralvalix.pegasus.open
import com.ralvalix.pegasus.ui.book.detail.accepted
import com.ralvalix.pegasus.ui.book.detail.dialog
import com.ralvalix.pegasus.ui.book.detail.push
import com.ralvalix.pegasus.ui.book.detail.signedIn
import com.ralvalix.pegasus.waitFor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PaymentCompletedActivityTest {
    private lateinit var repo: Repository
    private lateinit var bookId: String

    private fun completed() {
        repo = signedIn()
        bookId = accepted(repo)
        push("complete", JSONObject().put("bookId", bookId), repo.userInfo!!.userId!!)
        // Status 3 is what the tests wait on as "dropped off"; the screen is opened only after it.
        waitFor(what = "dropped off") { repo.getBook(bookId)?.status == 3 }
    }

    private fun screen() = open(PaymentCompletedActivity::class.java, PaymentCompletedActivity.getIntent(RuntimeEnvironment.getApplication(), bookId))
    private fun receipt() = Stand.state().getJSONObject("receipts").getJSONObject(bookId)

    @Test
    fun showsReceiptAndRatesWithTip() {
        completed()
        val a = screen().get()
        // The receipt text is five lines: "#" with the booking id, then the name, the two
        // addresses and the payment way the stub holds for this booking.
        waitFor(what = "receipt") { a.findViewById<TextView>(R.id.tvReceipt).text == "#$bookId\nDan Lee\n1 Pickup Road\n9 Far Street\nPaid by cash" }
        assertTrue(a.findViewById<TextView>(R.id.tvTotal).text.startsWith("Total: "))
        val tips = a.findViewById<RadioGroup>(R.id.rgTip)
        assertEquals(listOf("No tip", "10%", "15%", "20%"), (0 until tips.childCount).map { (tips.getChildAt(it) as RadioButton).text.toString() })
        // Child 2 is "15%", so the stored tip must be 15.
        tips.getChildAt(2).performClick()
        a.findViewById<RatingBar>(R.id.rbDriver).rating = 4f
        a.findViewById<RatingBar>(R.id.rbVehicle).rating = 5f
        a.findViewById<EditText>(R.id.edtComment).setText("Smooth ride")
        a.findViewById<Button>(R.id.btnSubmit).performClick()
        waitFor(what = "rated") { a.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals("Thanks for your rating", ShadowToast.getTextOfLatestToast())
        val info = receipt().getJSONObject("ratingInfo")
        // The stored ratingInfo must carry the driver rating, vehicle rating, tip percent and
        // comment exactly as entered.
        assertEquals(listOf(4, 5, 15, "Smooth ride"), listOf(info.getInt("rating"), info.getInt("vehicleRating"), info.getInt("tip"), info.getString("comment")))
        // After a rating, the repository must no longer hold a receipt for the booking.
        assertEquals(null, repo.getReceipt(bookId))
    }

    @Test
    fun keepsTheDraftChangesPaymentAndSkips() {
        completed()
        val first = screen()
        first.get().findViewById<RatingBar>(R.id.rbDriver).rating = 3f
        first.get().findViewById<EditText>(R.id.edtComment).setText("Later")
        // Destroying the first screen with unsent changes must keep them as a draft for the next
        // screen on this booking.
        first.pause().stop().destroy()
        val card = repo.createCreditCard(JSONObject().put("cardNumber", "4242424242424242").put("cardHolder", "Ann").put("expiredDate", "12/30"))
        // createCreditCard runs asynchronously, so the test waits until it completes before the
        // payment dialog lists the card.
        waitFor(what = "card made") { card.isCompleted }
        val a = screen().get()
        assertEquals(3f, a.findViewById<RatingBar>(R.id.rbDriver).rating)
        assertEquals("Later", a.findViewById<EditText>(R.id.edtComment).text.toString())
        a.findViewById<Button>(R.id.btnChangePayment).performClick()
        // Item 0 of the payment dialog is expected to be the new card.
        dialog().listView.performItemClick(null, 0, 0)
        waitFor(what = "payment changed") { ShadowToast.getTextOfLatestToast() == "Payment method changed" }
        // The stub stores only a mask: twelve X characters and the last four digits.
        assertEquals("XXXXXXXXXXXX4242", Stand.state().getJSONObject("done").getJSONObject(bookId).getString("cardMask"))
        a.findViewById<Button>(R.id.btnSkip).performClick()
        waitFor(what = "skipped") { a.isFinishing }
        // Skipping must set remind to false on the receipt.
        assertEquals(false, receipt().getBoolean("remind"))
    }
}
