package com.ralvalix.pegasus.data.network.response

/** Driver position: cur is [lat, lng]. */
class TrackDriverResponse : AbstractResponse() {
    var cur: List<Double>? = null
}
