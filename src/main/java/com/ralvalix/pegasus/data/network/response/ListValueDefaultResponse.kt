/*
 * Each passengerApp entry pairs one amount with the currency ISO code it applies to.
 */
package com.ralvalix.pegasus.data.network.response

/** Preset top-up amounts. */
class ListValueDefaultResponse {
    var passengerApp: ArrayList<Model>? = null

    class Model {
        var currencyISO: String? = null
        var value: Double = 0.0
    }
}
