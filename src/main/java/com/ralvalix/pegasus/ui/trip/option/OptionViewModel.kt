package com.ralvalix.pegasus.ui.trip.option

import com.ralvalix.pegasus.data.model.AirportInfo.InfoAir
import javax.inject.Inject
import javax.inject.Singleton

/** Trip options chosen for the booking being made, e.g. the flight of an airport pickup. */
@Singleton
class OptionViewModel @Inject constructor() {
    var infoAir: InfoAir? = null
}
