package com.ralvalix.pegasus.data.network.response

import java.io.Serializable

/** The passenger's wallet balance. */
class WalletModel : Serializable {
    var currencyISO: String? = null
    var value: Double = 0.0
}
