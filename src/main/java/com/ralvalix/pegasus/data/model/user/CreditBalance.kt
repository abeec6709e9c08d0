/*
 * Holds one credit amount as a Double with its currency ISO code.
 */
package com.ralvalix.pegasus.data.model.user

import java.io.Serializable

class CreditBalance : Serializable {
    var currencyISO: String? = null
    var value: Double = 0.0
}
