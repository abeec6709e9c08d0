package com.ralvalix.pegasus.data.model

import java.io.Serializable

/** The passenger's first-package referral reward. */
class Passenger : Serializable {
    var type: String? = null
    var value: Double = 0.0
    var currencyISO: String? = null
}
