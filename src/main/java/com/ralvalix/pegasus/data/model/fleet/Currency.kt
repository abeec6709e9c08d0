/*
 * Holds a currency's ISO code and display symbol, both nullable.
 */
package com.ralvalix.pegasus.data.model.fleet

import java.io.Serializable

class Currency : Serializable {
    var iso: String? = null
    var symbol: String? = null
}
