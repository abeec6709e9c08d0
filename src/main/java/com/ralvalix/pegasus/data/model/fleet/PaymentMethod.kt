package com.ralvalix.pegasus.data.model.fleet

import java.io.Serializable

/** A payment method the fleet offers; fields mirror the PaymentMethod table. */
class PaymentMethod : Serializable {
    var type: String? = null
    var gateway: String? = null
    var zipCode: Boolean = false
    var bankVerification: Boolean = false
    var requireEmail: Boolean = false
    var requireName: Boolean = false
    var corporateName: String? = null
    var balance: Double = 0.0
    var isActive: Boolean = false
}
