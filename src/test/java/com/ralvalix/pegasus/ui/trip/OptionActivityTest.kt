/*
 * Exercises flight lookup on the trip options screen. The presenter's trip view model is given an
 * airport code, a timezone and a pickup time, and then the test types a flight number, runs the
 * check and picks the single result. It confirms the chosen flight is stored in the option view
 * model and shown on screen. The same button then reads as remove, and a second click clears the
 * choice from both the model and the label.
 */
package com.ralvalix.pegasus.ui.trip

import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.open
import com.ralvalix.pegasus.signIn
import com.ralvalix.pegasus.ui.trip.option.act.OptionActivity
import com.ralvalix.pegasus.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class OptionActivityTest {
    @Test
    fun flightIsLookedUpChosenAndRemoved() {
        signIn()
        val activity = open(OptionActivity::class.java).get()
        val presenter = activity.getPresenter()!!
        // Airport, timezone and pickup time are set directly on the view model rather than through
        // the form, before the lookup runs.
        presenter.tripViewModel.airportICao = "WMKK"
        presenter.tripViewModel.airportTimezone = "Asia/Kuala_Lumpur"
        // Parsing with Locale.US keeps the pattern independent of the default locale.
        presenter.tripViewModel.timePickUp = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse("2031-05-17 14:05")
        // The flags text is expected to mention the currency USD.
        assertTrue(activity.findViewById<TextView>(R.id.tvOptionFlags).text.contains("USD"))
        activity.findViewById<EditText>(R.id.edtFlightNumber).setText("MH123")
        val check = activity.findViewById<Button>(R.id.btnFlightCheck)
        check.performClick()
        val flights = activity.findViewById<ListView>(R.id.lvFlights)
        waitFor(what = "flights") { flights.adapter?.count == 1 }
        // A result row reads the flight number, then the abbreviated month and day, then
        // hours:minutes.
        assertEquals("MH123 May 17, 14:05", flights.adapter.getItem(0))
        flights.performItemClick(null, 0, 0)
        val chosen = activity.findViewById<TextView>(R.id.tvFlightChosen)
        assertTrue(chosen.text.contains("MH123"))
        assertEquals("MH123", presenter.optionViewModel.infoAir!!.flightNumber)
        // Once a flight is chosen, the check button's text switches to remove, so the next click
        // removes the choice.
        assertEquals(activity.getString(R.string.uig_flight_remove), check.text.toString())
        check.performClick()
        assertNull(presenter.optionViewModel.infoAir)
        assertEquals("", chosen.text.toString())
    }
}
