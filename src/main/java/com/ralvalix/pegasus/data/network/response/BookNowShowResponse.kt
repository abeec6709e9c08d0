/*
 * A no-show push; its handler removes the booking named by bookId.
 */
package com.ralvalix.pegasus.data.network.response

class BookNowShowResponse {
    var id: String? = null
    var bookId: String? = null
}
