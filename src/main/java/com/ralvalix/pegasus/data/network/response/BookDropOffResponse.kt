/*
 * A drop-off push holding the booking id and its final destination.
 */
package com.ralvalix.pegasus.data.network.response

import com.mivitra.mapprovider.model.BookingLocation

class BookDropOffResponse {
    var bookId: String = ""
    var destination: BookingLocation? = null
}
