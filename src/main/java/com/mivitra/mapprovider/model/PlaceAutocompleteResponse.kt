/*
 * Turns a place autocomplete JSON reply into a PlaceAutocompleteResponse. The status is copied
 * first, then each entry of predictions becomes a PlaceAutocomplete with its place id and
 * description. An embedded result also gets a BookingLocation, and an entry typed
 * point_of_interest also gets a short name. The list is attached only after every entry has been
 * parsed, so any failure leaves it null.
 */
package com.mivitra.mapprovider.model

import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.lang.reflect.Type

class PlaceAutocompleteResponse : MapProviderResponse() {
    var autocompleteList: ArrayList<PlaceAutocomplete>? = null
    class PlaceDetailAutocompleteTypeAdapter : JsonDeserializer<PlaceAutocompleteResponse?> {
        /**
         * Exceptions raised while reading are printed and swallowed, and the partly filled
         * response is still returned, so callers must handle a null autocompleteList.
         */
        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): PlaceAutocompleteResponse? {
            val response: PlaceAutocompleteResponse = PlaceAutocompleteResponse()
            try {
                val jobject: JsonObject = json.getAsJsonObject()
                if (jobject.has("status")) {
                    val jstatus: JsonElement = jobject.get("status")
                    response.setStatus(jstatus.asString)
                }
                // A missing predictions array yields null, which fails the non-null declaration
                // and jumps to the catch with no list set.
                val predictions: JsonArray = jobject.getAsJsonArray("predictions")
                val autocompleteList: ArrayList<PlaceAutocomplete> = ArrayList<PlaceAutocomplete>()
                for (element in predictions) {
                    // Stays empty when the entry has no place_id, because the two-argument
                    // constructor needs a non-null id.
                    var placeID: String = ""
                    val jobjectElement: JsonObject = element.getAsJsonObject()

                    if (jobjectElement.has("place_id")) {
                        val jplaceID: JsonElement = jobjectElement.get("place_id")
                        placeID = jplaceID.asString
                    }

                    // description is required; without it the catch below discards the whole list,
                    // not just this entry.
                    val jdescription: JsonElement = jobjectElement.get("description")
                    val description: String = jdescription.asString
                    val placeAutocomplete = PlaceAutocomplete(placeID, description)
                    var jresult: JsonObject? = null
                    if (jobjectElement.has("result")) {
                        jresult = jobjectElement.getAsJsonObject("result")
                    }

                    if (jresult != null) {
                        // Reuses the place-detail parser, so the embedded result needs
                        // geometry.location, address_components and formatted_address, or the
                        // whole list is dropped.
                        val searchDetail: BookingLocation = PlaceDetailResponse.getBookingLocation(jresult)
                        placeAutocomplete.searchDetail = searchDetail
                    }

                    // Added before its types are read; the point_of_interest set later still shows
                    // because the list holds the same object.
                    autocompleteList.add(placeAutocomplete)
                    // types is required too: a missing array throws and discards the list, even
                    // though this entry was already added.
                    val types: JsonArray = jobjectElement.getAsJsonArray("types")
                    for (typeElement in types) {
                        val type: String = typeElement.asString
                        when (type) {
                            "point_of_interest" -> {
                                // Prefer the main text, fall back to the secondary text
                                if (jobjectElement.has("structured_formatting")) {
                                    // If structured_formatting has neither text, the field ends up
                                    // as an empty string.
                                    var point_of_interest: String = ""
                                    val structured_formatting = jobjectElement.getAsJsonObject("structured_formatting")
                                    if (structured_formatting.has("main_text")) {
                                        val main_text = structured_formatting["main_text"]
                                        point_of_interest = main_text.asString
                                    } else if (structured_formatting.has("secondary_text")) {
                                        val secondary_text = structured_formatting["secondary_text"]
                                        point_of_interest = secondary_text.asString
                                    }
                                    placeAutocomplete.point_of_interest = point_of_interest
                                }
                            }
                            else -> {}
                        }
                    }
                }
                response.autocompleteList = autocompleteList
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return response
        }
    }
}
