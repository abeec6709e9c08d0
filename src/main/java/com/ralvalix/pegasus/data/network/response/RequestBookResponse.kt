package com.ralvalix.pegasus.data.network.response

import com.ralvalix.pegasus.data.model.book.Book

/** Answer to a booking request ("rq"); [info] is the booking made. */
class RequestBookResponse : AbstractResponse() {
    var info: Book? = null
}
