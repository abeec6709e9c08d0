/*
 * Shows the trip's option flags and manages the flight of an airport pickup. A flight number is
 * looked up through the view model. The results are listed, and the chosen one is stored through
 * setFlightInfo. showChosen keeps the chosen label, the button text and the result list
 * consistent: a chosen flight clears the list.
 */
package com.ralvalix.pegasus.ui.trip.option.act

import android.os.Bundle
import android.widget.ArrayAdapter
import androidx.lifecycle.Observer
import com.ralvalix.pegasus.AppActivity2
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.data.model.AirportInfo.InfoAir
import com.ralvalix.pegasus.util.DateUtils
import com.ralvalix.pegasus.util.addOnClick
import com.ralvalix.pegasus.util.bindLoading
import com.ralvalix.pegasus.util.closeProgress
import kotlinx.android.synthetic.main.option_act.*

/** The trip's options: its flags, and the flight of an airport trip looked up and chosen. */
class OptionActivity : AppActivity2<OptionViewModel>() {
    // Kept in step with the list adapter, so a clicked position indexes the shown flight.
    private var flights: List<InfoAir> = emptyList()

    override fun getViewModel(): Class<OptionViewModel> = OptionViewModel::class.java
    override fun getDefaultLayout(): Int = R.layout.option_act

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val presenter = getPresenter()!!
        bindLoading(presenter, tvOptionMessage)
        // The six flags are passed in this fixed order to match the placeholders of the format
        // string.
        tvOptionFlags.text = getString(R.string.uig_option_flags, presenter.isAffiliate(), presenter.isDisableHourlyRate(),
                presenter.getCurrencyISO(), presenter.getUnitDistance(), presenter.isETABasicFare(), presenter.isApplyFlight())
        // A flight stored in the singleton optionViewModel earlier is shown as soon as the screen
        // opens.
        showChosen(presenter.optionViewModel.infoAir)
        presenter.airportInfo.observe(this, Observer { list ->
            closeProgress()
            // Null entries are dropped before listing. A null list means the lookup failed, while
            // an empty result after filtering means no flight was found.
            flights = list.orEmpty().filterNotNull()
            lvFlights.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, flights.map { flightText(it) })
            tvOptionMessage.setText(when {
                list == null -> R.string.uig_flight_failed
                flights.isEmpty() -> R.string.uig_no_flight
                else -> R.string.uig_choose_flight
            })
        })
        // A removal event clears the chosen label and sets the button back to check.
        presenter.removeInfo.observe(this, Observer { showChosen(null) })
        lvFlights.setOnItemClickListener { _, _, position, _ ->
            presenter.setFlightInfo(flights[position])
            showChosen(flights[position])
        }
        // The button's text switches between check and remove, but every tap passes the trimmed
        // flight number to checkFlightInfo.
        btnFlightCheck.addOnClick { presenter.checkFlightInfo(edtFlightNumber.text.toString().trim()) }
    }

    private fun showChosen(info: InfoAir?) {
        tvFlightChosen.text = info?.let { getString(R.string.uig_flight_chosen, flightText(it)) } ?: ""
        btnFlightCheck.setText(if (info == null) R.string.uig_flight_check else R.string.uig_flight_remove)
        // Once a flight is chosen, the results and the message are cleared, so the list cannot be
        // tapped again.
        if (info != null) {
            flights = emptyList()
            lvFlights.adapter = null
            tvOptionMessage.text = ""
        }
    }

    // The time is formatted in the trip's airport time zone with the 24-hour setting. A missing
    // number or time leaves that part empty.
    private fun flightText(info: InfoAir): String =
            getString(R.string.uig_flight_item, info.flightNumber ?: "",
                    info.time?.let { DateUtils.formatDate(it, getPresenter()!!.tripViewModel.airportTimezone, getPresenter()!!.is24h()) } ?: "")
}
