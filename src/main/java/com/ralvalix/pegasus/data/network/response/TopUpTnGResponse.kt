/*
 * A top-up push; the handler formats amount by currency for its notice.
 */
package com.ralvalix.pegasus.data.network.response

class TopUpTnGResponse {
    var id: String? = null
    var amount: Double = 0.0
    var currencyISO: String? = null
}
