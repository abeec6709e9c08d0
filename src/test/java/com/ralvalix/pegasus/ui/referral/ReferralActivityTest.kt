/*
 * Checks referral flows against the backend state exposed by Stand. The first test signs in one
 * user only to read that user's referral code, signs out, signs in a second user, and applies
 * first an unknown code and then the friend's code. It checks the message after each attempt and
 * that the second user's stored referral history holds the friend's code. The second test checks
 * that the refer screen's share text contains the user's own code and that sharing starts a
 * chooser wrapping a send intent with exactly that text.
 */
package com.ralvalix.pegasus.ui.referral

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.Stand
import com.ralvalix.pegasus.open
import com.ralvalix.pegasus.signIn
import com.ralvalix.pegasus.started
import com.ralvalix.pegasus.ui.refer.ReferActivity
import com.ralvalix.pegasus.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ReferralActivityTest {
    /**
     * Re-reads the users object, keyed by user id, on each call, so assertions see changes the app
     * made after sign-in.
     */
    private fun users() = Stand.state().getJSONObject("users")

    @Test
    fun unknownCodeShowsItsMessageAndFriendsCodeApplies() {
        val friendRepo = signIn()
        val friend = friendRepo.userInfo!!.userId!!
        val code = users().getJSONObject(friend).getString("referralCode")
        // Disconnecting and clearing the stored user info means the next signIn does not start
        // from this user's session.
        friendRepo.disconnect()
        friendRepo.clearAllUserInfo(RuntimeEnvironment.getApplication())
        val userId = signIn().userInfo!!.userId!!
        val activity = open(ReferralActivity::class.java).get()
        // The reward text is expected to contain 5.00 as soon as the screen opens, before any code
        // is applied.
        assertTrue(activity.findViewById<TextView>(R.id.tvReferralReward).text.contains("5.00"))
        val message = activity.findViewById<TextView>(R.id.tvReferralMessage)
        val edit = activity.findViewById<EditText>(R.id.edtReferralCode)
        val apply = activity.findViewById<Button>(R.id.btnReferralApply)
        edit.setText("NOSUCH1")
        apply.performClick()
        waitFor(what = "unknown code") { message.text == activity.getString(R.string.uig_referral_invalid) }
        // Applying the friend's code comes after the refusal, so the message must change from the
        // invalid text to the applied text.
        edit.setText(code)
        apply.performClick()
        waitFor(what = "applied") { message.text == activity.getString(R.string.uig_referral_applied) }
        assertEquals(code, users().getJSONObject(userId).getJSONObject("referralHistory").getString("referralCode"))
    }

    @Test
    fun referTextIsSharedWithOwnCode() {
        val userId = signIn().userInfo!!.userId!!
        val code = users().getJSONObject(userId).getString("referralCode")
        val activity = open(ReferActivity::class.java).get()
        val text = activity.findViewById<TextView>(R.id.tvReferText)
        waitFor(what = "share text") { text.text.isNotEmpty() }
        assertTrue(text.text.toString(), text.text.contains(code))
        activity.findViewById<Button>(R.id.btnReferShare).performClick()
        // The share button is expected to start a chooser, and the inner send intent is read from
        // its EXTRA_INTENT.
        val send = started { it.action == Intent.ACTION_CHOOSER }.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(text.text.toString(), send.getStringExtra(Intent.EXTRA_TEXT))
    }
}
