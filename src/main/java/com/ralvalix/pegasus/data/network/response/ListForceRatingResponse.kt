/*
 * Extends the base response with a Setting of six on/off flags, a receipt list and a
 * remindBookToRate string list.
 */
package com.ralvalix.pegasus.data.network.response

import com.ralvalix.pegasus.data.model.Receipt
import java.io.Serializable
import java.util.ArrayList

class ListForceRatingResponse : AbstractResponse() {
    var setting: Setting? = null
    var data: List<Receipt>? = null
    var remindBookToRate: ArrayList<String>? = null

    /**
     * Each flag starts false until the parsed payload sets it.
     */
    class Setting : Serializable {
        var taxActive: Boolean = false
        var tipActive: Boolean = false
        var tollFeeActive: Boolean = false
        var techFeeActive: Boolean = false
        var airportActive: Boolean = false
        var meetDriverActive: Boolean = false
    }
}
