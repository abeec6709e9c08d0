/*
 * Checks the add-card screen's field checks, its saving of a card recorded as UnionPay, and the
 * refusal when editing a card the repository doesn't know, which must leave the screen open. fill
 * types the holder, the expiry "12/30" and the CVV, and types the number only when one is given.
 * addCard uses fill to save a card from an intent supplied by another test.
 */
package com.ralvalix.pegasus.ui.card

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.data.model.user.CreditCard
import com.ralvalix.pegasus.open
import com.ralvalix.pegasus.ui.book.detail.signedIn
import com.ralvalix.pegasus.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AddCardActivityTest {
    private fun error(a: AddCardActivity) = a.findViewById<TextView>(R.id.tvError).text.toString()

    @Test
    fun checksFieldsAndUnionPayAndShowsTheServersRefusal() {
        val repo = signedIn()
        val a = fill(open(AddCardActivity::class.java).get(), "4242424242424241", "Ann Lee")
        a.findViewById<Button>(R.id.btnSaveCard).performClick()
        // The first number is rejected before anything is sent, so the error shows without
        // waiting.
        assertEquals("Enter a valid card number", error(a))
        a.findViewById<EditText>(R.id.edtCardNumber).setText("6200000000000005")
        // With the number that is later saved as UnionPay, month 13 in the expiry is refused.
        a.findViewById<EditText>(R.id.edtExpiry).setText("13/30")
        a.findViewById<Button>(R.id.btnSaveCard).performClick()
        assertEquals("Enter a valid expiry date", error(a))
        a.findViewById<EditText>(R.id.edtExpiry).setText("12/30")
        a.findViewById<Button>(R.id.btnSaveCard).performClick()
        waitFor(what = "union pay saved") { a.isFinishing }
        assertEquals("UnionPay", repo.getCreditCards(false).single()!!.cardType)
        // The edit intent carries a card whose localToken matches no saved card. A null number
        // leaves the number field as the screen filled it.
        val gone = CreditCard().apply { localToken = "no-such-token"; cardMask = "XXXXXXXXXXXX1111"; cardHolder = "Old" }
        val edit = fill(open(AddCardActivity::class.java, Intent(RuntimeEnvironment.getApplication(), AddCardActivity::class.java)
                .putExtra(AddCardActivity.EXTRA_CARD, gone)).get(), null, "New Holder")
        edit.findViewById<Button>(R.id.btnSaveCard).performClick()
        waitFor(what = "refused") { error(edit) == "The card was not saved (code 0)" }
        assertFalse(edit.isFinishing)
    }
}

private fun fill(a: AddCardActivity, number: String?, holder: String): AddCardActivity {
    number?.let { a.findViewById<EditText>(R.id.edtCardNumber).setText(it) }
    a.findViewById<EditText>(R.id.edtCardHolder).setText(holder)
    a.findViewById<EditText>(R.id.edtExpiry).setText("12/30")
    a.findViewById<EditText>(R.id.edtCvv).setText("123")
    return a
}

/** Saves a new card through the add-card screen opened by [request]; the screen, finished. */
internal fun addCard(request: Intent, number: String, holder: String): AddCardActivity {
    // Waiting for the screen to finish is how a saved card is detected, since a refused save keeps
    // the screen open.
    val a = fill(open(AddCardActivity::class.java, request).get(), number, holder)
    a.findViewById<Button>(R.id.btnSaveCard).performClick()
    waitFor(what = "card saved") { a.isFinishing }
    return a
}
