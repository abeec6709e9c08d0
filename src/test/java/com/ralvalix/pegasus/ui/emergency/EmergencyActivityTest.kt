/*
 * Walks emergency contacts through adding, editing and deleting between the contact list screen
 * and the add screen. It checks the list rows and the contacts Stand keeps for the user, and then
 * the messages the add screen shows when a save or delete is refused. The list screen is created
 * once and then paused and resumed after each change, so it shows the contacts again. save opens
 * the add screen, with an intent when editing, then fills and submits it.
 */
package com.ralvalix.pegasus.ui.emergency

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.Stand
import com.ralvalix.pegasus.data.model.EmergencyContact
import com.ralvalix.pegasus.open
import com.ralvalix.pegasus.signIn
import com.ralvalix.pegasus.started
import com.ralvalix.pegasus.ui.emergency.add.EmergencyAddActivity
import com.ralvalix.pegasus.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EmergencyActivityTest {
    private fun save(intent: Intent?, name: String, number: String): EmergencyAddActivity {
        val activity = open(EmergencyAddActivity::class.java, intent).get()
        val country = activity.findViewById<Button>(R.id.btnEmergencyCountry)
        // The country button starts empty and gets its text later, so the name and number are
        // typed only after it is set.
        waitFor(what = "country") { country.text.isNotEmpty() }
        activity.findViewById<EditText>(R.id.edtEmergencyName).setText(name)
        activity.findViewById<EditText>(R.id.edtEmergencyPhone).setText(number)
        activity.findViewById<Button>(R.id.btnEmergencySave).performClick()
        return activity
    }

    private fun contacts(userId: String) = Stand.state().getJSONObject("users").getJSONObject(userId).getJSONArray("contacts")

    @Test
    fun contactsAreAddedEditedAndDeleted() {
        val userId = signIn().userInfo!!.userId!!
        val list = open(EmergencyActivity::class.java)
        val rows = list.get().findViewById<ListView>(R.id.lvEmergency)
        waitFor(what = "empty list") { list.get().findViewById<TextView>(R.id.tvEmergencyMessage).text == list.get().getString(R.string.uig_no_contact) }
        list.get().findViewById<Button>(R.id.btnEmergencyAdd).performClick()
        // After the add button's start is checked, a new add screen is opened without an intent to
        // enter Ann.
        started(EmergencyAddActivity::class.java)
        val ann = open(EmergencyAddActivity::class.java).get()
        ann.findViewById<Button>(R.id.btnEmergencyCountry).performClick()
        // Narrowing the country search to one row and clicking it sets the country button to show
        // +60.
        ann.findViewById<SearchView>(R.id.svEmergencyCountry).setQuery("Malaysia", false)
        val countries = ann.findViewById<ListView>(R.id.lvEmergencyCountry)
        waitFor(what = "search") { countries.adapter?.count == 1 }
        countries.performItemClick(null, 0, 0)
        assertTrue(ann.findViewById<Button>(R.id.btnEmergencyCountry).text.contains("+60"))
        ann.findViewById<EditText>(R.id.edtEmergencyName).setText("Ann")
        ann.findViewById<EditText>(R.id.edtEmergencyPhone).setText("12 345 6789")
        ann.findViewById<Button>(R.id.btnEmergencySave).performClick()
        waitFor(what = "Ann saved") { ann.isFinishing }
        save(null, "Bob", "2025550123").also { waitFor(what = "Bob saved") { it.isFinishing } }
        // Each change is made on the add screen, so the list is cycled through pause and resume to
        // show it.
        list.pause().resume()
        waitFor(what = "two rows") { rows.adapter?.count == 2 }
        assertTrue((rows.adapter.getItem(0) as String).contains("Ann"))
        rows.performItemClick(null, 0, 0)
        val edit = started(EmergencyAddActivity::class.java)
        assertEquals("Ann", (edit.getSerializableExtra(EmergencyAddActivity.EXTRA_CONTACT) as EmergencyContact).name)
        save(edit, "Ann Lee", "123456789").also { waitFor(what = "Ann edited") { it.isFinishing } }
        assertEquals("Ann Lee", contacts(userId).getJSONObject(0).getString("name"))
        // Stand records the phone's country as "MY" even though the button showed +60.
        assertEquals("MY", contacts(userId).getJSONObject(0).getJSONObject("phone").getString("country"))
        list.pause().resume()
        waitFor(what = "edited row") { rows.adapter?.count == 2 && (rows.adapter.getItem(0) as String).contains("Ann Lee") }
        // Row 1 is Bob. Its started intent is reused to open the add screen in edit mode, and Bob
        // is deleted from there.
        rows.performItemClick(null, 1, 1)
        val bob = open(EmergencyAddActivity::class.java, started(EmergencyAddActivity::class.java)).get()
        bob.findViewById<Button>(R.id.btnEmergencyDelete).performClick()
        waitFor(what = "Bob deleted") { bob.isFinishing }
        list.pause().resume()
        waitFor(what = "one row") { rows.adapter?.count == 1 }
        assertEquals(1, contacts(userId).length())
    }

    @Test
    fun refusedContactsShowTheirMessages() {
        signIn()
        save(null, "Cy", "2025550199").also { waitFor(what = "saved") { it.isFinishing } }
        // Waits for the screen's message to match the string resource and checks that the screen
        // stayed open, as it does for refused actions.
        fun shows(activity: EmergencyAddActivity, text: Int) {
            val message = activity.findViewById<TextView>(R.id.tvEmergencyAddMessage)
            waitFor(what = activity.getString(text)) { message.text == activity.getString(text) }
            assertTrue(!activity.isFinishing)
        }
        save(null, "Dee", "12345").also { shows(it, R.string.error_phone_number_invalid) }
        // This is the same number as Cy's under another name, so it is refused as an existing
        // contact.
        save(null, "Dee", "2025550199").also { shows(it, R.string.error_contact_exist) }
        val gone = EmergencyContact().apply { _id = "missing"; name = "X" }
        // A contact id that Stand doesn't hold; deleting it ends in the server unavailable
        // message.
        val activity = open(EmergencyAddActivity::class.java, Intent().putExtra(EmergencyAddActivity.EXTRA_CONTACT, gone)).get()
        activity.findViewById<Button>(R.id.btnEmergencyDelete).performClick()
        shows(activity, R.string.error_server_unavailable)
    }
}
