package com.ralvalix.pegasus.data.network.response

import com.ralvalix.pegasus.data.model.book.BookETA

/** Fare estimate for a booking's new destination; actualFare means no confirmation is needed. */
class ETAResponse {
    var actualFare: Boolean = false
    var eta: Eta? = null

    class Eta {
        var fare: BookETA? = null
    }
}
