package com.ralvalix.pegasus.data.network.response

import com.mivitra.mapprovider.model.BookingLocation

class FavouritePlacesResponse {
    var response: List<Place>? = null

    /** A saved place: its location with id, and the name and type it was saved under. */
    class Place : BookingLocation() {
        var name: String? = null
        var type: String? = null
    }
}
