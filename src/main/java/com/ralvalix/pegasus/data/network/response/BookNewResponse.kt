/*
 * A new-booking push holding an id and the booking info, both nullable.
 */
package com.ralvalix.pegasus.data.network.response

import com.ralvalix.pegasus.data.model.book.Book

class BookNewResponse {
    var id: String? = null
    var info: Book? = null
}
