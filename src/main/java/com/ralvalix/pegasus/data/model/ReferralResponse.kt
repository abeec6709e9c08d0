/*
 * Referral programme state: inactive by default, with the passenger's first-package reward when
 * present.
 */
package com.ralvalix.pegasus.data.model

import java.io.Serializable

/** The fleet's referral programme. */
class ReferralResponse(var isActive: Boolean = false) : Serializable {
    var firstPackage: FirstPackage? = null

    class FirstPackage : Serializable {
        var passenger: Passenger? = null
    }
}
