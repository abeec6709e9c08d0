/*
 * Builds BookingLocation records from three sources: raw place-detail or geocoding JSON, and the
 * GeocodingResult and PlaceDetails models of the Google Maps Java client. The Gson deserializer
 * picks one result object from the JSON and passes it to the JSON overload of getBookingLocation,
 * which the autocomplete parser also calls for embedded results. Each overload stores coordinates
 * as longitude then latitude and collects postal code, region, country and locality from the
 * address components. Each then removes the country name from the formatted address and builds an
 * underscore-joined city key. Only the JSON overload also fills an AddressDetail and reads finer
 * component types such as room, floor and route.
 */
package com.mivitra.mapprovider.model

import android.text.TextUtils
import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.maps.model.GeocodingResult
import com.google.maps.model.PlaceDetails
import java.lang.reflect.Type

class PlaceDetailResponse : MapProviderResponse() {
    var searchDetail: BookingLocation? = null
    class PlaceDetailResponseTypeAdapter : JsonDeserializer<PlaceDetailResponse?> {
        /**
         * Any exception is printed and swallowed, so a reply without a usable result comes back
         * with searchDetail null and only the status set, if one was present.
         */
        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): PlaceDetailResponse {
            val response: PlaceDetailResponse = PlaceDetailResponse()
            try {
                val jobject: JsonObject = json.getAsJsonObject()
                if (jobject.has("status")) {
                    val status: JsonElement = jobject.get("status")
                    response.setStatus(status.asString)
                }
                // Without a "result" object, use the first entry of "results"
                var jresult: JsonObject? = jobject.getAsJsonObject("result")
                if (jresult == null) {
                    // If results is missing as well, this lookup is null and the non-null
                    // declaration throws into the catch.
                    val jresults: JsonArray = json.getAsJsonObject().getAsJsonArray("results")
                    if (jresults.size() > 0) {
                        jresult = jresults[0].getAsJsonObject()
                    }
                }
                // An empty results array leaves jresult null, so the !! throws and searchDetail is
                // never set.
                response.searchDetail = getBookingLocation(jresult!!)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return response
        }
    }

    companion object {
        /**
         * Expects geometry.location with lat and lng, an address_components array and
         * formatted_address. If any is missing, the exception goes to the caller, since this
         * method catches nothing.
         */
        fun getBookingLocation(searchDetailObject: JsonObject): BookingLocation {
            val searchDetail = BookingLocation()
            val dataDetail = BookingLocation.AddressDetail()
            val geometry = searchDetailObject.getAsJsonObject("geometry")
            val location = geometry.getAsJsonObject("location")
            // Longitude comes first: lat 48.85 with lng 2.35 is stored as [2.35, 48.85].
            val coord = doubleArrayOf(location["lng"].asDouble, location["lat"].asDouble)
            searchDetail.setGeo(coord)
            var countryName: String? = null
            var cityName: String? = null
            var locality: String? = null
            val address_components = searchDetailObject.getAsJsonArray("address_components")
            for (element in address_components) {
                val detail = element.asJsonObject
                val types = detail.getAsJsonArray("types")
                // A component is handled once for each type it lists, so types [locality,
                // political] fill both locality and the political field. A later component with
                // the same type overwrites an earlier one.
                for (typeElement in types) {
                    val type = typeElement.asString
                    if (type != null) {
                        when (type) {
                            "postal_code" -> {
                                dataDetail.setPostalCode(detail["long_name"].asString)
                                searchDetail.setZipCode(detail["long_name"].asString)
                            }
                            "street_number" -> dataDetail.setStreetNumber(detail["long_name"].asString)
                            "administrative_area_level_1" -> {
                                // The first-level administrative area, not the locality, is what
                                // becomes cityName.
                                dataDetail.setCityName(detail["long_name"].asString)
                                cityName = detail["long_name"].asString
                            }
                            "political" -> dataDetail.setPolitical(detail["long_name"].asString)
                            "point_of_interest" -> dataDetail.setPointOfInterest(detail["long_name"].asString)
                            "country" -> {
                                dataDetail.setCountry(detail["long_name"].asString)
                                // The short country name goes on the location itself, while the
                                // long name feeds the detail, the address trimming and the city
                                // key.
                                searchDetail.setCountry(detail["short_name"].asString)
                                countryName = detail["long_name"].asString
                            }
                            "room" -> dataDetail.setRoom(detail["long_name"].asString)
                            "floor" -> dataDetail.setFloor(detail["long_name"].asString)
                            "route" -> dataDetail.setRoute(detail["long_name"].asString)
                            "locality" -> locality = detail["long_name"].asString
                        }
                    }
                }
            }
            var address = searchDetailObject["formatted_address"].asString
            // Drop the country name from the formatted address
            if (!TextUtils.isEmpty(countryName)) {
                // Removes every ", name" occurrence: "12 Main St, Springfield, France" becomes "12
                // Main St, Springfield". A country name with no comma before it stays.
                address = address.replace(", $countryName", "")
            }
            searchDetail.setAddressDetails(dataDetail)
            searchDetail.setAddress(address)
            // vicinity is optional; when it is absent, the location's vicinity is left untouched.
            if (searchDetailObject.has("vicinity")) {
                searchDetail.setVicinity(searchDetailObject["vicinity"].asString)
            }
            // For zip 75001, no locality, region Île-de-France and country France, the key below
            // is "75001__Île-de-France_France". Empty parts keep their underscores, so each part
            // stays in a fixed position.
            searchDetail.setCityName(cityName)
            // City key: zipCode_locality_cityName_countryName
            searchDetail.setCity(
                    (if (TextUtils.isEmpty(searchDetail.getZipCode())) "" else searchDetail.getZipCode()) + "_" + (if (TextUtils.isEmpty(locality)) "" else locality) + "_" + (if (TextUtils.isEmpty(cityName)) "" else cityName) + "_" + if (TextUtils.isEmpty(countryName)) "" else countryName
            )
            return searchDetail
        }

        /**
         * Works on a client model rather than JSON. A null geometry is skipped, no AddressDetail
         * or vicinity is filled, and only four component types are read, matched on each type's
         * toString text.
         */
        fun getBookingLocation(result: GeocodingResult): BookingLocation {
            val searchDetail = BookingLocation()
            val geometry = result.geometry
            if (geometry != null) {
                val location = geometry.location
                searchDetail.setGeo(doubleArrayOf(location.lng, location.lat))
            }
            var countryName: String? = null
            var cityName: String? = null
            var locality: String? = null
            val addressComponents = result.addressComponents
            // A component is visited once for each of its types, so a later component with the
            // same type overwrites an earlier value.
            for (detail in addressComponents) {
                val types = detail.types
                for (type in types) {
                    when (type.toString()) {
                        "postal_code" -> searchDetail.setZipCode(detail.longName)
                        "administrative_area_level_1" -> cityName = detail.longName
                        "country" -> {
                            searchDetail.setCountry(detail.shortName)
                            countryName = detail.longName
                        }
                        "locality" -> locality = detail.longName
                    }
                }
            }
            var address = result.formattedAddress
            if (!TextUtils.isEmpty(countryName)) {
                address = address.replace(", $countryName", "")
            }
            searchDetail.setCityName(cityName)
            searchDetail.setAddress(address)
            // Built as in the JSON overload: zip 10001, locality New York, region New York and
            // country United States give "10001_New York_New York_United States".
            searchDetail.setCity(
                    (if (TextUtils.isEmpty(searchDetail.getZipCode())) "" else searchDetail.getZipCode()) + "_" + (if (TextUtils.isEmpty(locality)) "" else locality) + "_" + (if (TextUtils.isEmpty(cityName)) "" else cityName) + "_" + if (TextUtils.isEmpty(countryName)) "" else countryName
            )
            return searchDetail
        }

        /**
         * Follows the same steps as the GeocodingResult overload, but also copies the place's
         * vicinity, with no presence check.
         */
        fun getBookingLocation(result: PlaceDetails): BookingLocation {
            val searchDetail = BookingLocation()
            val geometry = result.geometry
            if (geometry != null) {
                val location = geometry.location
                searchDetail.setGeo(doubleArrayOf(location.lng, location.lat))
            }
            var countryName: String? = null
            var cityName: String? = null
            var locality: String? = null
            val addressComponents = result.addressComponents
            for (detail in addressComponents) {
                val types = detail.types
                for (type in types) {
                    when (type.toString()) {
                        "postal_code" -> searchDetail.setZipCode(detail.longName)
                        "administrative_area_level_1" -> cityName = detail.longName
                        "country" -> {
                            searchDetail.setCountry(detail.shortName)
                            countryName = detail.longName
                        }
                        "locality" -> locality = detail.longName
                    }
                }
            }
            var address = result.formattedAddress
            if (!TextUtils.isEmpty(countryName)) {
                address = address.replace(", $countryName", "")
            }
            searchDetail.setCityName(cityName)
            searchDetail.setAddress(address)
            searchDetail.setVicinity(result.vicinity)
            searchDetail.setCity(
                    (if (TextUtils.isEmpty(searchDetail.getZipCode())) "" else searchDetail.getZipCode()) + "_" + (if (TextUtils.isEmpty(locality)) "" else locality) + "_" + (if (TextUtils.isEmpty(cityName)) "" else cityName) + "_" + if (TextUtils.isEmpty(countryName)) "" else countryName
            )
            return searchDetail
        }
    }
}
