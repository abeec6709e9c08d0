/*
 * Tests saving, editing and removing home and work places. save() opens PlaceDetailActivity with
 * an intent, fills the name, type and optional address, and taps save. done() then expects the
 * screen to finish with RESULT_OK, and shows() expects it to stay open with a given message. The
 * stored places are read back from the Stand stub after each step.
 */
package com.ralvalix.pegasus.ui.places

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import com.mivitra.mapprovider.model.BookingLocation
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.Stand
import com.ralvalix.pegasus.open
import com.ralvalix.pegasus.signIn
import com.ralvalix.pegasus.ui.places.detail.PlaceDetailActivity
import com.ralvalix.pegasus.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaceDetailActivityTest {
    private fun save(intent: Intent, name: String, type: Int, address: String? = null): PlaceDetailActivity {
        val activity = open(PlaceDetailActivity::class.java, intent).get()
        activity.findViewById<EditText>(R.id.edtPlaceName).setText(name)
        activity.findViewById<RadioButton>(type).performClick()
        address?.let { activity.findViewById<EditText>(R.id.edtPlaceAddress).setText(it) }
        activity.findViewById<Button>(R.id.btnPlaceSave).performClick()
        return activity
    }

    /**
     * A new place has the default empty id; an edit passes the stored id so the save updates that
     * place instead of adding one. The geo coordinates are fixed for every place.
     */
    private fun place(address: String, id: String = "") = Intent().putExtra(PlaceDetailActivity.EXTRA_LOCATION,
            BookingLocation().apply { this.address = address; this.id = id; geo = doubleArrayOf(101.69, 3.14) })

    private fun done(activity: Activity) {
        // The save is asynchronous, so the test waits for the screen to finish before it checks
        // the result code.
        waitFor(what = "saved") { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    private fun shows(activity: Activity, text: Int) {
        val message = activity.findViewById<TextView>(R.id.tvPlaceMessage)
        waitFor(what = activity.getString(text)) { message.text == activity.getString(text) }
    }

    @Test
    fun homeAndWorkAreSavedEditedAndRemoved() {
        val userId = signIn().userInfo!!.userId!!
        fun places() = Stand.state().getJSONObject("users").getJSONObject(userId).getJSONArray("places")
        done(save(place("1 Jalan Home"), "Home", R.id.rbPlaceHome))
        done(save(place("2 Jalan Work"), "Office", R.id.rbPlaceWork))
        // A second home is refused with home_already_exists, and a place with an empty name is
        // refused with name_is_required; neither is stored, which leaves 2 places.
        shows(save(place("3 Jalan Other"), "Second home", R.id.rbPlaceHome), R.string.home_already_exists)
        shows(save(place("4 Jalan Other"), "", R.id.rbPlaceOther), R.string.name_is_required)
        assertEquals(2, places().length())
        val home = places().getJSONObject(0)
        assertEquals("home", home.getString("type"))
        // The edit intent carries the stored address and id plus the current name and type, so the
        // screen opens on an existing place.
        val edit = place(home.getString("address"), home.getString("id"))
                .putExtra(PlaceDetailActivity.EXTRA_NAME, "Home").putExtra(PlaceDetailActivity.EXTRA_TYPE, "home")
        // The new address typed in the field must replace the one passed in the intent.
        done(save(edit, "My home", R.id.rbPlaceHome, "5 Jalan New"))
        assertEquals("5 Jalan New", places().getJSONObject(0).getString("address"))
        assertEquals("My home", places().getJSONObject(0).getString("name"))
        // Reopens the same edit intent and deletes the place, which leaves only the work place
        // stored.
        val remove = open(PlaceDetailActivity::class.java, edit).get()
        remove.findViewById<Button>(R.id.btnPlaceDelete).performClick()
        done(remove)
        assertEquals(1, places().length())
        assertTrue(places().getJSONObject(0).getString("type") == "work")
    }
}
