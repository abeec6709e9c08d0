/*
 * Holds the list of receipts the server returned, or null.
 */
package com.ralvalix.pegasus.data.network.response

import com.ralvalix.pegasus.data.model.Receipt

class ListReceiptResponse {
    var list: List<Receipt>? = null
}
