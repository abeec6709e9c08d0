/*
 * Checks how the place parsers fill a BookingLocation. It covers a detail reply read from its
 * single result or from the first of its results, autocomplete predictions, locations built
 * directly from geocoding results and place details, and the country list. A Gson carrying the two
 * custom type adapters does the parsing. summary() flattens a location so each case is one assert.
 * PLACE and COMPONENTS are the shared fixtures.
 */
package com.mivitra.mapprovider.model

import com.google.gson.GsonBuilder
import com.google.maps.model.AddressComponent
import com.google.maps.model.AddressComponentType
import com.google.maps.model.AddressComponentType.ADMINISTRATIVE_AREA_LEVEL_1
import com.google.maps.model.AddressComponentType.COUNTRY
import com.google.maps.model.AddressComponentType.LOCALITY
import com.google.maps.model.AddressComponentType.POSTAL_CODE
import com.google.maps.model.GeocodingResult
import com.google.maps.model.Geometry
import com.google.maps.model.LatLng
import com.google.maps.model.PlaceDetails
import com.mivitra.lib.library.util.DeviceUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlaceParsersTest {
    /**
     * Only the two reply types go through the custom adapters.
     */
    private val gson = GsonBuilder()
        .registerTypeAdapter(PlaceDetailResponse::class.java, PlaceDetailResponse.PlaceDetailResponseTypeAdapter())
        .registerTypeAdapter(PlaceAutocompleteResponse::class.java, PlaceAutocompleteResponse.PlaceDetailAutocompleteTypeAdapter())
        .create()

    private fun detail(json: String) = gson.fromJson(json, PlaceDetailResponse::class.java)
    private fun autocomplete(json: String) = gson.fromJson(json, PlaceAutocompleteResponse::class.java)
    /**
     * Order: geo as [lng, lat], zip code, country, city name, city key, address, vicinity.
     */
    private fun BookingLocation.summary() = listOf(geo?.toList(), zipCode, country, cityName, city, address, vicinity)

    @Test
    fun placeDetailFromResultOrFirstOfResults() {
        val place = detail("""{"status":"OK","result":$PLACE}""")
        assertEquals("OK", place.status)
        // The city key joins postal code, locality, state and country with underscores. The
        // address is the formatted one without its trailing ", United States". The country is the
        // short "US", and the city name is the state's long name.
        assertEquals(listOf(listOf(-74.0, 40.7), "10001", "US", "New York", "10001_Springfield_New York_United States",
            "5 Main St, Springfield, NY 10001", "Midtown"), place.searchDetail!!.summary())
        place.searchDetail!!.addressDetails.run {
            // political holds the last political component in the list, the country.
            assertEquals(listOf("10001", "5", "Main St", "New York", "United States", "United States"),
                listOf(postalCode, streetNumber, route, cityName, country, political))
        }
        val bare = detail("""{"status":"OK","results":[{"geometry":{"location":{"lat":1,"lng":2}},"address_components":[],"formatted_address":"Nowhere"}]}""")
        // With no components only geo and address are set, and the city key is four empty parts,
        // "___".
        assertEquals(listOf(listOf(2.0, 1.0), null, null, null, "___", "Nowhere", null), bare.searchDetail!!.summary())
        val none = detail("""{"status":"ZERO_RESULTS","results":[]}""")
        assertEquals("ZERO_RESULTS", none.status)
        // ZERO_RESULTS keeps the status but gives no location.
        assertNull(none.searchDetail)
        // A result without geometry gives no location at all.
        assertNull(detail("""{"status":"OK","result":{"address_components":[],"formatted_address":"x"}}""").searchDetail)
    }

    @Test
    fun autocompletePredictions() {
        // The second prediction has no place id or formatting but embeds a full PLACE result.
        val list = autocomplete("""{"status":"OK","predictions":[
            {"place_id":"p1","description":"Cafe One, Springfield","types":["establishment","point_of_interest"],"structured_formatting":{"main_text":"Cafe One","secondary_text":"Springfield"}},
            {"description":"Springfield","types":["locality"],"result":$PLACE},
            {"place_id":"p3","description":"Mall","types":["point_of_interest"],"structured_formatting":{"secondary_text":"Downtown"}}]}""").autocompleteList!!
        // A missing place_id reads as an empty string.
        assertEquals(listOf("p1", "", "p3"), list.map { it.placeId })
        assertEquals(listOf("Cafe One, Springfield", "Springfield", "Mall"), list.map { it.toString() })
        // Expected is main_text when present, else secondary_text, else empty.
        assertEquals(listOf("Cafe One", "", "Downtown"), list.map { it.point_of_interest })
        // Only the prediction carrying a result gets a searchDetail.
        assertEquals(listOf(null, "10001", null), list.map { it.searchDetail?.zipCode })
        val broken = autocomplete("""{"status":"OK","predictions":[{"place_id":"p1","description":"a","types":[]},{"place_id":"p2","types":[]}]}""")
        assertEquals("OK", broken.status)
        // One prediction without a description makes the whole list null, while the status still
        // parses.
        assertNull(broken.autocompleteList)
        // No predictions key also gives a null list.
        assertNull(autocomplete("""{"status":"INVALID_REQUEST"}""").autocompleteList)
    }

    @Test
    fun bookingLocationFromGeocodingResultAndPlaceDetails() {
        val geocoded = PlaceDetailResponse.getBookingLocation(GeocodingResult().apply {
            geometry = Geometry().apply { location = LatLng(40.7, -74.0) }
            formattedAddress = "5 Main St, Springfield, United States"
            addressComponents = COMPONENTS
        })
        // Same summary as PLACE except the address, which loses ", United States", and vicinity,
        // which is null.
        assertEquals(listOf(listOf(-74.0, 40.7), "10001", "US", "New York", "10001_Springfield_New York_United States",
            "5 Main St, Springfield", null), geocoded.summary())
        val details = PlaceDetailResponse.getBookingLocation(PlaceDetails().apply {
            formattedAddress = "Springfield, United States"
            vicinity = "Midtown"
            addressComponents = COMPONENTS.drop(1).toTypedArray()
        })
        // Without the postal code the city key starts with an empty part; without geometry geo is
        // null.
        assertEquals(listOf(null, null, "US", "New York", "_Springfield_New York_United States", "Springfield", "Midtown"), details.summary())
    }

    @Test
    fun countriesSortedByNameAndGroupedByCallingCode() {
        val (countries, byCode) = DeviceUtils.loadCountries(RuntimeEnvironment.getApplication())
        // Names must be alphabetical and each mNum must equal its index.
        assertEquals(countries.map { it.mName }.sortedBy { it }, countries.map { it.mName })
        assertEquals(countries.indices.toList(), countries.map { it.mNum })
        val malaysia = countries.single { it.mCountryISO == "MY" }
        assertEquals(listOf<Any?>("Malaysia", 60), listOf(malaysia.mName, malaysia.mCountryCode))
        // Calling code 1 can group several countries; US must come first with priority 0.
        assertEquals(listOf("US", 0), byCode[1]!!.first().run { listOf(mCountryISO, mPriority) })
        assertEquals(listOf("GB"), byCode[44]!!.take(1).map { it.mCountryISO })
    }

    companion object {
        private fun part(long: String, short: String, type: AddressComponentType) =
            AddressComponent().apply { longName = long; shortName = short; types = arrayOf(type) }

        /**
         * Same parts as PLACE minus street number and route, with no political types.
         */
        val COMPONENTS = arrayOf(part("10001", "10001", POSTAL_CODE), part("Springfield", "Springfield", LOCALITY),
            part("New York", "NY", ADMINISTRATIVE_AREA_LEVEL_1), part("United States", "US", COUNTRY))

        /**
         * Place JSON used both as a detail reply's result and inside an autocomplete prediction.
         */
        const val PLACE = """{"geometry":{"location":{"lat":40.7,"lng":-74.0}},"address_components":[
            {"long_name":"10001","short_name":"10001","types":["postal_code"]},
            {"long_name":"5","short_name":"5","types":["street_number"]},
            {"long_name":"Main St","short_name":"Main St","types":["route"]},
            {"long_name":"Springfield","short_name":"Springfield","types":["locality","political"]},
            {"long_name":"New York","short_name":"NY","types":["administrative_area_level_1","political"]},
            {"long_name":"United States","short_name":"US","types":["country","political"]}],
            "formatted_address":"5 Main St, Springfield, NY 10001, United States","vicinity":"Midtown"}"""
    }
}
