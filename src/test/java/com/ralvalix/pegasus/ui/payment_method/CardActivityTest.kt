/*
 * Tests the saved-cards screen. Two cards are added through the add-card screen, the second is
 * made default through its row dialog, and the first is deleted through long-press choice mode.
 * The list rows are compared with the cards stored on the Stand stub. The test then binds
 * CardAdapterRecy directly to check how a cash entry renders.
 */
package com.ralvalix.pegasus.ui.payment_method

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.Stand
import com.ralvalix.pegasus.data.model.user.CreditCard
import com.ralvalix.pegasus.open
import com.ralvalix.pegasus.ui.payment_method.list_card_frag.CardAdapterRecy
import com.ralvalix.pegasus.ui.book.detail.dialog
import com.ralvalix.pegasus.ui.book.detail.signedIn
import com.ralvalix.pegasus.ui.card.addCard
import com.ralvalix.pegasus.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CardActivityTest {
    /**
     * getChildAt counts laid-out rows only, so indexes hold while every row is on screen; !! fails
     * when a row is missing.
     */
    private fun row(list: RecyclerView, i: Int) = list.getChildAt(i)!!
    private fun number(list: RecyclerView, i: Int) = row(list, i).findViewById<TextView>(R.id.tvCardNumber).text.toString()
    private fun checked(list: RecyclerView, i: Int, box: Int) = row(list, i).findViewById<CheckBox>(box).isChecked

    @Test
    fun addsTwoCardsMakesTheSecondDefaultAndDeletesTheFirst() {
        val userId = signedIn().userInfo!!.userId!!
        val a = open(CardActivity::class.java).get()
        val list = a.findViewById<RecyclerView>(R.id.rvCards)
        // The first number has spaces and the second has none; both must show as "*" plus the last
        // four digits.
        for ((n, card) in listOf("4242 4242 4242 4242", "5555555555554444").withIndex()) {
            a.findViewById<Button>(R.id.btnAddCard).performClick()
            val request = shadowOf(a).nextStartedActivityForResult.intent
            // addCard drives the add screen for the request and returns it finished, and its
            // result is fed back to CardActivity.
            val add = addCard(request, card, "Holder $n")
            shadowOf(a).receiveResult(request, Activity.RESULT_OK, shadowOf(add).resultIntent)
            // Each result adds one row: after card n the list holds n + 1.
            waitFor(what = "card $n listed") { list.childCount == n + 1 }
        }
        assertEquals(listOf("*4242", "*4444"), listOf(number(list, 0), number(list, 1)))
        // The first card added becomes default by itself.
        assertTrue(checked(list, 0, R.id.cbDefault))
        row(list, 1).performClick()
        // Item 0 of the row dialog makes that card the default, which must clear the flag on the
        // other row and on the stub.
        dialog().listView.performItemClick(null, 0, 0)
        waitFor(what = "new default") { checked(list, 1, R.id.cbDefault) && !checked(list, 0, R.id.cbDefault) }
        val cards = { Stand.state().getJSONObject("users").getJSONObject(userId).getJSONArray("cards") }
        waitFor(what = "default stored") { cards().getJSONObject(1).getBoolean("isDefault") }
        // A long press shows the delete button and enters choice mode with the pressed row
        // checked.
        row(list, 0).performLongClick()
        val delete = a.findViewById<Button>(R.id.btnDeleteCards)
        assertEquals(View.VISIBLE, delete.visibility)
        waitFor(what = "choice mode") { checked(list, 0, R.id.cbForDelete) }
        delete.performClick()
        waitFor(what = "deleted") { list.childCount == 1 }
        assertEquals("*4444", number(list, 0))
        // After the delete, the button hides again and only the 4444 card remains, both on screen
        // and on the stub.
        assertEquals(View.GONE, delete.visibility)
        assertEquals(1, cards().length())
        assertFalse(cards().getJSONObject(0).getString("cardMask").endsWith("4242"))
        val adapter = list.adapter as CardAdapterRecy
        val personal = adapter.getItem(0)
        // Replaces the adapter data with the personal card plus a cash entry of type 2, with the
        // personal card selected.
        adapter.cards = mutableListOf(personal, Gson().fromJson("{type:2,cardType:'cash'}", CreditCard::class.java))
        adapter.setCardSelected(mutableListOf(personal))
        val holder = adapter.createViewHolder(list, 0)
        adapter.bindViewHolder(holder, 0)
        // Binds the cash entry into the holder that just held the selected personal card.
        // cbDefault must end up visible and cbForDelete gone, so nothing left over from the
        // previous bind stays on screen.
        adapter.bindViewHolder(holder, 1)
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(R.id.cbDefault, R.id.cbForDelete).map { holder.itemView.findViewById<View>(it).visibility })
    }
}
