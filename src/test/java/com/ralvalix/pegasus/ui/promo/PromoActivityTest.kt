/*
 * Drives the promo screen under Robolectric: after signing in, it types codes into the form,
 * clicks add and waits for the message, then checks the list and that refused codes leave it
 * unchanged. The second test needs no screen. It checks how each server return code maps to a
 * message string resource, with unmapped and unset codes falling back to the connection error, and
 * that promos differing only in id count as one in a set.
 */
package com.ralvalix.pegasus.ui.promo

import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.data.model.Promo
import com.ralvalix.pegasus.data.network.response.PromoResponse
import com.ralvalix.pegasus.open
import com.ralvalix.pegasus.signIn
import com.ralvalix.pegasus.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PromoActivityTest {
    @Test
    fun addedCodeJoinsTheListAndRefusedCodesShowTheirMessage() {
        // A signed-in user is needed before the screen opens, and the wait for an empty list
        // confirms the first load finished, so later counts reflect only codes added here.
        signIn()
        val activity = open(PromoActivity::class.java).get()
        val list = activity.findViewById<ListView>(R.id.lvPromo)
        val message = activity.findViewById<TextView>(R.id.tvPromoMessage)
        waitFor(what = "empty list") { list.adapter?.count == 0 }
        // Each call sets the code, clicks add and then blocks until the message matches, so the
        // next call never races the previous answer.
        fun add(code: String, expected: String) {
            activity.findViewById<EditText>(R.id.edtPromoCode).setText(code)
            activity.findViewById<Button>(R.id.btnAddPromo).performClick()
            waitFor(what = expected) { message.text.toString() == expected }
        }
        // Lower-case input comes back upper-cased: "ride15" is expected as "RIDE15" in the message
        // and as "RIDE15: $15.00" in the list.
        add("ride15", activity.getString(R.string.uie_promo_added, "RIDE15"))
        waitFor(what = "listed") { list.adapter.count == 1 }
        assertEquals("RIDE15: $15.00", list.adapter.getItem(0))
        // A successful add is expected to clear the input field.
        assertEquals("", activity.findViewById<EditText>(R.id.edtPromoCode).text.toString())
        add("RIDE15", activity.getString(R.string.error_promo_exist))
        add("x", activity.getString(R.string.error_promo_invalid))
        // Neither the duplicate nor the invalid code added a row, so the count is still one.
        assertEquals(1, list.adapter.count)
    }

    @Test
    fun eachReturnCodeHasItsMessageAndPromosMatchByCode() {
        // Keys -1, 0, 1 and 500 are not mapped codes, and all of them expect the connection error,
        // just like a response whose return code was never set.
        val expected = mapOf(2 to R.string.error_promo_invalid, 3 to R.string.error_promo_no_available, 4 to R.string.error_promo_private,
                5 to R.string.error_promo_limited, 6 to R.string.error_promo_limited_users, 7 to R.string.error_promo_limited_budget,
                8 to R.string.error_promo_used, 9 to R.string.error_promo_exist, 306 to R.string.promo_seem_applied_other_zone,
                424 to R.string.promo_seem_applied_other_customer, 425 to R.string.error_promo_limit_per_day,
                426 to R.string.error_promo_limit_users_per_day, 427 to R.string.warning_profile_not_verify,
                428 to R.string.error_promo_limit_per_month, -1 to R.string.error_connection, 0 to R.string.error_connection,
                1 to R.string.error_connection, 500 to R.string.error_connection)
        assertEquals(expected, expected.keys.associateWith { PromoResponse().apply { returnCode = it }.messageCode })
        assertEquals(R.string.error_connection, PromoResponse().messageCode)
        // Two promos with ids "a" and "b" but the same code collapse to a single set element, so
        // equality goes by promotion code.
        assertEquals(1, listOf("a", "b").map { id -> Promo().apply { _id = id; promotionCode = "RIDE15" } }.toSet().size)
    }
}
