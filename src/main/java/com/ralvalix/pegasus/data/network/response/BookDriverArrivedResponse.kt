/*
 * A driver-arrived push; its handler reads only the bookId.
 */
package com.ralvalix.pegasus.data.network.response

class BookDriverArrivedResponse {
    var id: String? = null
    var bookId: String? = null
}
