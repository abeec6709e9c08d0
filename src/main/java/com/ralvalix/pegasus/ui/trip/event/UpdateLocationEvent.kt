package com.ralvalix.pegasus.ui.trip.event

/** Bus event: a driver's position (the f3 push or a tracking reply). */
class UpdateLocationEvent {
    var userId: String? = null
    var lat: Double = 0.0
    var lon: Double = 0.0
    var isFocusDirection: Boolean = false
}
