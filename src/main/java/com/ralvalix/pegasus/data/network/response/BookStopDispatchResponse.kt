/*
 * A stop-dispatch push; its bookId selects the booking to mark as stopped.
 */
package com.ralvalix.pegasus.data.network.response

class BookStopDispatchResponse {
    var id: String? = null
    var bookId: String? = null
}
