/*
 * Holds one autocomplete suggestion: a place id, a description that toString returns as-is,
 * optional location details and a point-of-interest name that defaults to empty.
 */
package com.mivitra.mapprovider.model

class PlaceAutocomplete {
    var placeId: String? = null
    var description: String
    var searchDetail: BookingLocation? = null
    var point_of_interest: String = ""

    constructor() {
        description = ""
    }

    constructor(placeId: String, description: String) {
        this.placeId = placeId
        this.description = description
    }

    override fun toString(): String {
        return description
    }
}
