/*
 * Asks the location server for a route over OkHttp and converts the JSON answer into a
 * DirectionResponse or a MapError. direction builds the query from the constructor settings and
 * its own arguments, and sends the map token as the Authorization header. It blocks on execute, so
 * it cannot run on Android's main thread. clean acts on the same client, so it also stops a
 * direction call that is in progress.
 */
package com.mivitra.mapprovider

import com.google.android.gms.maps.model.LatLng
import com.google.maps.model.EncodedPolyline
import com.mivitra.mapprovider.model.DirectionResponse
import com.mivitra.mapprovider.model.MapError
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Map requests to the location server [serverLocation], signed with the map token [tokenMap].
 * Answers follow the directions format: {status, routes: [{overview_polyline: {points}, legs}]}.
 */
class MapProvider2(
    private val isInChina: Boolean,
    private val serverLocation: String,
    private val fleetId: String,
    private val tokenMap: String,
    private val clientTag: String,
    googleKey: Array<String?>
) {
    /**
     * An empty key array leaves this null.
     */
    private val googleKey = googleKey.firstOrNull()
    private val client = OkHttpClient()

    /**
     * The route from [start] through every point of [end] ("lat,lng" each; the last is the
     * destination), blocking: a [DirectionResponse], or a [MapError] the server answered with.
     */
    fun direction(start: String, end: Array<String>, optimize: Boolean, travelMode: String?): Any {
        // Throws if serverLocation does not parse as an http or https URL, or if end is empty.
        // Every point but the last becomes a waypoint, joined by "|": ["a","b","c"] sends
        // waypoints a|b and destination c.
        val url = HttpUrl.parse(serverLocation)!!.newBuilder()
            .addPathSegments("api/direction")
            .addQueryParameter("origin", start)
            .addQueryParameter("destination", end.last())
            .addQueryParameter("waypoints", end.dropLast(1).joinToString("|"))
            .addQueryParameter("optimize", optimize.toString())
            .addQueryParameter("mode", travelMode ?: "driving")
            .addQueryParameter("inChina", isInChina.toString())
            .addQueryParameter("fleetId", fleetId)
            .addQueryParameter("clientTag", clientTag)
            .addQueryParameter("key", googleKey)
            .build()
        val request = Request.Builder().url(url).header("Authorization", tokenMap).build()
        client.newCall(request).execute().use { response ->
            if (response.code() == 401 || response.code() == 403) return MapError(1, response.message())
            val json = JSONObject(response.body()!!.string())
            val status = json.optString("status")
            if (status == "INVALID_TOKEN") return MapError(1, status)
            val route = json.optJSONArray("routes")?.optJSONObject(0)
            // A status other than OK, or no first route, gives code 2 carrying that status.
            if (status != "OK" || route == null) return MapError(2, status)
            val points = EncodedPolyline(route.getJSONObject("overview_polyline").getString("points"))
                .decodePath().map { LatLng(it.lat, it.lng) }
            var distance = 0L
            var duration = 0L
            val legs = route.optJSONArray("legs")
            // Sums the value field of each leg; a missing field adds 0, so legs of 1200 and 800
            // metres give 2000.
            for (i in 0 until (legs?.length() ?: 0)) {
                distance += legs!!.getJSONObject(i).optJSONObject("distance")?.optLong("value") ?: 0
                duration += legs.getJSONObject(i).optJSONObject("duration")?.optLong("value") ?: 0
            }
            return DirectionResponse(points, distance, duration).apply { setStatus(status) }
        }
    }

    /** Cancels requests in flight and closes idle connections. */
    fun clean() {
        client.dispatcher().cancelAll()
        client.connectionPool().evictAll()
    }
}
