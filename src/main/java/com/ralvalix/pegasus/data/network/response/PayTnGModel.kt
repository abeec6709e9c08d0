package com.ralvalix.pegasus.data.network.response

import java.io.Serializable

/** Push asking the passenger to pay a trip by e-wallet. */
class PayTnGModel {
    var id: String? = null
    var response: Response? = null

    class Response : Serializable {
        var bookId: String? = null
        var amount: Double = 0.0
        var currencyISO: String? = null
    }
}
