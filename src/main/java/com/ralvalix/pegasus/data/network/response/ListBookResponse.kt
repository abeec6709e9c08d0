package com.ralvalix.pegasus.data.network.response

import com.ralvalix.pegasus.data.model.book.Book

/** The passenger's current bookings and reservations. */
class ListBookResponse {
    var booking: List<Book>? = null
    var reservation: List<Book>? = null
}
