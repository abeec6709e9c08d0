package com.ralvalix.pegasus.data.model

import java.io.Serializable

/** Flight schedules found for an airport. */
class AirportInfo {
    var info: List<InfoAir?>? = null

    class InfoAir : Serializable {
        var flightNumber: String? = null
        var time: String? = null
    }
}
