/*
 * Creates, edits and deletes the user's saved places over the network and reports each outcome to
 * observers through one-shot events. addPlace builds a request map from a BookingLocation and
 * picks edit or create by the location's id, while removePlace sends only an id and a fixed type.
 * Both show the loading indicator first and close it in every success and failure callback. A
 * successful call also fires the injected TripViewModel's destinationPlace event. Failures are
 * delivered as string resource ids.
 */
package com.ralvalix.pegasus.ui.places.detail

import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.ralvalix.pegasus.AppViewModel
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.data.model.APIErrorResponse
import com.ralvalix.pegasus.data.network.response.AddPlaceResponse
import com.ralvalix.pegasus.ui.trip.TripViewModel
import com.ralvalix.pegasus.util.networkBoundResource2
import com.mivitra.lib.library.SingleLiveEvent
import com.mivitra.mapprovider.model.BookingLocation
import javax.inject.Inject

class PlaceDetailViewModel @Inject constructor(
    private val tripViewModel: TripViewModel
) : AppViewModel() {
    /**
     * Receives the location found in the response's response field after a save succeeds.
     */
    val addPlaceSuccess = SingleLiveEvent<BookingLocation?>()
    /**
     * Failure events carry string resource ids, not message text.
     */
    val addPlaceFailure = SingleLiveEvent<Int>()
    val removePlaceSuccess = SingleLiveEvent<Any?>()
    val removePlaceFailure = SingleLiveEvent<Int>()

    fun addPlace(location: BookingLocation, typeAddress: BookingLocation.TypeAddress, name: String) {
        showLoading()
        val params = hashMapOf<String, Any?>()
        params["type"] = typeAddress.value
        params["name"] = name
        // Missing nullable fields go out as empty strings, but state takes zoneId as it is.
        params["city"] = location.city ?: ""
        params["cityName"] = location.cityName ?: ""
        params["from"] = location.from ?: ""
        params["country"] = location.country ?: ""
        params["state"] = location.zoneId
        params["zipCode"] = location.zipCode ?: ""
        params["geo"] = location.geo ?: ""
        params["address"] = location.address ?: ""
        // The details object is turned into a Gson JSON tree and stored in the map as that
        // element.
        val addressDetails = Gson().toJsonTree(location.addressDetails)
        params["addressDetails"] = addressDetails
        networkBoundResource2<AddPlaceResponse>(
            viewModelScope,
            fetch = {
                // A place that already has an id is edited, otherwise it is created
                if (location.id.isNotEmpty()) {
                    // The id key is added only on the edit path, so create requests carry no id.
                    params["id"] = location.id
                    repository.editPlace(params as HashMap<String, Any>)
                } else {
                    repository.addPlace(params as HashMap<String, Any>)
                }
            },
            onFetchSuccess = {
                closeLoading()
                tripViewModel.destinationPlace.call()
                addPlaceSuccess.value = it.response
            },
            onFetchFailed = { e ->
                closeLoading()
                if (e is APIErrorResponse) {
                    // For example, code "WorkAlreadyExists" gives R.string.work_already_exists;
                    // unknown codes fall back to the generic server error.
                    addPlaceFailure.value = when (e.code) {
                        "HomeAlreadyExists" -> R.string.home_already_exists
                        "WorkAlreadyExists" -> R.string.work_already_exists
                        "NameIsRequired" -> R.string.name_is_required
                        else -> R.string.error_server_unavailable
                    }
                } else {
                    // Errors that are not APIErrorResponse get the same generic message.
                    addPlaceFailure.value = R.string.error_server_unavailable
                }
            }
        )
    }

    fun removePlace(id: String) {
        showLoading()
        val params = hashMapOf<String, Any>()
        params["id"] = id
        // Removal always sends the OTHER type, whatever kind of place the id belongs to.
        params["type"] = BookingLocation.TypeAddress.OTHER.value

        // On success this sets removePlaceSuccess before firing destinationPlace, the reverse of
        // the order in addPlace.
        networkBoundResource2<Any>(
            viewModelScope,
            fetch = {
                repository.removePlace(params)
            },
            onFetchSuccess = {
                closeLoading()
                removePlaceSuccess.value = it
                tripViewModel.destinationPlace.call()
            },
            onFetchFailed = {
                closeLoading()
                removePlaceFailure.value = R.string.error_server_unavailable
            }
        )
    }
}
