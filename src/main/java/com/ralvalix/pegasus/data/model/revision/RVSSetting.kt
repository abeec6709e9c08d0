package com.ralvalix.pegasus.data.model.revision

import java.io.Serializable

/** Revision counters of the server's user and fleet data (UserSetting and FleetSetting tables). */
data class RVSSetting(var user: User? = null, var fleet: Fleet? = null) : Serializable {

    /** True when [other] holds a different revision; a missing one changes nothing. */
    fun isChanged(other: RVSSetting?): Boolean = other != null && other != this

    data class User(
        var userInfo: Int = 0,
        var operation: Int = 0,
        var maskedPhoneNumber: Int = 0,
        var version: String? = null
    ) : Serializable

    data class Fleet(
        var fleetId: String? = null,
        var vehicleType: Int = 0,
        var fareFlat: Int = 0,
        var fleetFare: Int = 0,
        var fleetInfo: Int = 0,
        var fareLocation: Int = 0,
        var fareNormal: Int = 0
    ) : Serializable
}
