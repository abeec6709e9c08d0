/*
 * A no-driver push naming, by bookId, the booking the handler removes.
 */
package com.ralvalix.pegasus.data.network.response

class BookNoDriverResponse {
    var id: String? = null
    var bookId: String? = null
}
