/*
 * Wraps one saved place location returned by the server, or null.
 */
package com.ralvalix.pegasus.data.network.response

import com.mivitra.mapprovider.model.BookingLocation

class AddPlaceResponse {
    var response: BookingLocation? = null
}
