package com.ralvalix.pegasus.ui.trip

import androidx.lifecycle.MutableLiveData
import com.mivitra.lib.library.SingleLiveEvent
import com.ralvalix.pegasus.data.model.Promo
import com.ralvalix.pegasus.data.model.vehicle.VehicleDriverNear
import java.util.Date
import javax.inject.Inject
import javax.inject.Singleton

/** The trip being put together, shared by the booking form and the screens it opens. */
@Singleton
class TripViewModel @Inject constructor() {
    /** True while a booking request waits for its answer. */
    var isConfirm = false
    val vehicleDriverNear = MutableLiveData<VehicleDriverNear?>()
    val destinationPlace = SingleLiveEvent<Any>()
    var vehicleTypeRequest: String? = null
    var promo: Promo? = null
    var mode = 0
    var airportICao: String? = null
    var airportTimezone: String? = null
    var timePickUp: Date? = null
}
