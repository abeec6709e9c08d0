/*
 * Extends the base response with one VehicleDriverNear result, set only within the module.
 */
package com.ralvalix.pegasus.data.network.response

import com.ralvalix.pegasus.data.model.vehicle.VehicleDriverNear

class ListVehicleResponse : AbstractResponse() {
    var result: VehicleDriverNear? = null
        internal set
}
