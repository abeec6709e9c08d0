package com.ralvalix.pegasus.data.model.vehicle

import com.google.gson.JsonElement

/** Reply to a vehicles-near request: fleet currency, info array and the vehicle types nearby. */
class VehicleDriverNear {
    var crossZone: Boolean = false
    var currency: JsonElement? = null
    var info: JsonElement? = null
    var vehicleTypes: List<VehicleNear>? = null

    fun getVehicleNearByType(vehicleType: String): VehicleNear? =
        vehicleTypes?.firstOrNull { it.vehicleType == vehicleType }

    class VehicleNear {
        var vehicleType: String? = null
        var actualFare: Boolean = false
    }
}
