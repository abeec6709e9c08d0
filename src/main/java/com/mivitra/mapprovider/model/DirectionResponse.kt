package com.mivitra.mapprovider.model

import com.google.android.gms.maps.model.LatLng

/** A route from the map server: its path, length in metres and duration in seconds. */
class DirectionResponse(val points: List<LatLng>, val distance: Long, val duration: Long) : MapProviderResponse()
