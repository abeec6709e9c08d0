/*
 * Walks the sign-in screen through country search, phone entry and code verification. typePhone
 * drives the shared steps: start, open the country picker, search, pick the one result, type a
 * number and request a code, waiting for each view to appear. One test verifies a code and expects
 * profile edit to start with user info stored. The other first makes the backend's register answer
 * a refusal with a message, and expects that message to be shown and no screen to start. The After
 * hook sets register back to JSON null so a refusal does not carry into the next test.
 */
package com.ralvalix.pegasus.ui.sign

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.Stand
import com.ralvalix.pegasus.open
import com.ralvalix.pegasus.startedActivity
import com.ralvalix.pegasus.ui.profile.edit.ProfileEditActivity
import com.ralvalix.pegasus.waitFor
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInActivityTest {
    @After
    fun reset() {
        Stand.set(JSONObject().put("register", JSONObject.NULL))
    }

    private fun typePhone(activity: SignInActivity) {
        activity.findViewById<Button>(R.id.btnStart).performClick()
        activity.findViewById<Button>(R.id.btnCountry).performClick()
        activity.findViewById<SearchView>(R.id.svCountry).setQuery("Malaysia", false)
        // The search must narrow the list to exactly one entry before row 0 is clicked, otherwise
        // that row could be a different country.
        waitFor(what = "search result") { activity.findViewById<ListView>(R.id.lvCountry).adapter?.count == 1 }
        val list = activity.findViewById<ListView>(R.id.lvCountry)
        list.performItemClick(list.getChildAt(0), 0, 0)
        waitFor(what = "phone view") { activity.findViewById<LinearLayout>(R.id.llPhone).visibility == View.VISIBLE }
        // Picking the country is expected to put its dialing prefix +60 on the country button.
        assertTrue(activity.findViewById<Button>(R.id.btnCountry).text.contains("+60"))
        // Math.random() * 8999999 truncates to 0..8999998, so the suffix runs 1000000..9999998 and
        // the number is "12" plus seven digits, for example 0.5 gives "125499999". The number
        // therefore varies between runs.
        activity.findViewById<EditText>(R.id.edtPhone).setText("12" + (1000000 + (Math.random() * 8999999).toInt()))
        activity.findViewById<Button>(R.id.btnSignIn).performClick()
        waitFor(what = "code view") { activity.findViewById<LinearLayout>(R.id.llVerify).visibility == View.VISIBLE }
    }

    @Test
    fun newPassengerSignsInWithCodeAndIsSentToProfileEdit() {
        val activity = open(SignInActivity::class.java).get()
        typePhone(activity)
        activity.findViewById<EditText>(R.id.edtCode).setText("1234")
        activity.findViewById<Button>(R.id.btnVerify).performClick()
        var next: String? = null
        // Polls startedActivity until it returns a class name, capturing that name into next for
        // the assertion below.
        waitFor(what = "next screen") { startedActivity(activity)?.also { next = it } != null }
        assertEquals(ProfileEditActivity::class.java.name, next)
        assertTrue(activity.getPresenter()!!.repository.userInfo != null)
    }

    @Test
    fun refusedCodeShowsItsMessageAndStays() {
        val activity = open(SignInActivity::class.java).get()
        typePhone(activity)
        // The refusal is configured only after the phone step, so only requests from here on
        // receive return code 4 with the message "Wrong code".
        Stand.set(JSONObject().put("register", JSONObject().put("returnCode", 4).put("msg", "Wrong code")))
        activity.findViewById<EditText>(R.id.edtCode).setText("0000")
        activity.findViewById<Button>(R.id.btnVerify).performClick()
        val error = activity.findViewById<TextView>(R.id.tvError)
        waitFor(what = "error shown") { error.visibility == View.VISIBLE }
        assertEquals("Wrong code", error.text.toString())
        // After the refusal, no next screen may have been started.
        assertEquals(null, startedActivity(activity))
    }
}
