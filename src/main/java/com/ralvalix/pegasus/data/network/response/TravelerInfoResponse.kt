/*
 * Pairs the passenger's corporate id with the corporate details; either part may be null.
 */
package com.ralvalix.pegasus.data.network.response

import com.ralvalix.pegasus.data.model.CorporateInfo

/** The passenger's corporate-traveller record. */
class TravelerInfoResponse {
    var passengerInfo: PassengerInfo? = null
    var corporateInfo: CorporateInfo? = null

    class PassengerInfo {
        var corporateId: String? = null
    }
}
