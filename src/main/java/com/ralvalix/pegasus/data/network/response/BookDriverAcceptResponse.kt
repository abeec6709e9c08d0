/*
 * A driver-accept push with the booking id and full booking info, both nullable.
 */
package com.ralvalix.pegasus.data.network.response

import com.ralvalix.pegasus.data.model.book.Book

class BookDriverAcceptResponse {
    var id: String? = null
    var bookId: String? = null
    var info: Book? = null
}
