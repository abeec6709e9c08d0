/*
 * A completion push carrying the booking id and its receipt, both nullable.
 */
package com.ralvalix.pegasus.data.network.response

import com.ralvalix.pegasus.data.model.Receipt

class BookCompletedResponse {
    var id: String? = null
    var bookId: String? = null
    var receipt: Receipt? = null
}
