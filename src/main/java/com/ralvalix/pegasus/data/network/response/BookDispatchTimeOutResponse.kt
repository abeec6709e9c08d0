/*
 * A dispatch-timeout push naming, by bookId, the booking that is removed.
 */
package com.ralvalix.pegasus.data.network.response

class BookDispatchTimeOutResponse {
    var id: String? = null
    var bookId: String? = null
}
