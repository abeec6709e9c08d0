/*
 * A trip-start push; the handler reads bookId and sets that booking to status 1.
 */
package com.ralvalix.pegasus.data.network.response

class BookStartTripResponse {
    var id: String? = null
    var bookId: String? = null
}
