/*
 * A destination-change push: the booking id, its new destination and any extra stops, the last two
 * nullable.
 */
package com.ralvalix.pegasus.data.network.response

import com.mivitra.mapprovider.model.BookingLocation

class BookUpDestinationResponse {
    var bookId: String = ""
    var destination: BookingLocation? = null
    var extraDestination: List<BookingLocation>? = null
}
