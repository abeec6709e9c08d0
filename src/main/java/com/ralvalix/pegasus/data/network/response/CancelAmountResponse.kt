package com.ralvalix.pegasus.data.network.response

/** What cancelling a booking costs. */
class CancelAmountResponse : AbstractResponse() {
    var amount: Double = 0.0
    var currencyISO: String? = null
}
