/*
 * Backs a booking detail screen. It reads settings and stored bookings from the repository, sends
 * booking edits and lookups through networkBoundResource and networkBoundResource2, and reports
 * each outcome to the view through one-shot SingleLiveEvent fields. A destination edit runs in
 * steps: onSearchLocationResults checks the picked place against nearby stops, callApiCheckEta
 * asks for a new ETA, and then the change is either sent at once or a confirmation message is
 * emitted for the view to answer through confirmChangeDes. The private fields isExtra,
 * destination, exDestination and bookETA carry one edit across those steps, so confirmChangeDes
 * only acts after onSearchLocationResults has stored a location.
 */
package com.ralvalix.pegasus.ui.book.detail

import android.content.Context
import android.content.Intent
import android.location.Location
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.ralvalix.pegasus.AppViewModel
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.data.model.EmergencyContact
import com.ralvalix.pegasus.data.model.UpdateBookModel
import com.ralvalix.pegasus.data.model.book.Book
import com.ralvalix.pegasus.data.model.book.BookETA
import com.ralvalix.pegasus.data.network.response.CancelAmountResponse
import com.ralvalix.pegasus.data.network.response.DriverInfoResponse
import com.ralvalix.pegasus.data.network.response.EditNoteResponse
import com.ralvalix.pegasus.data.network.response.FleetInfoResponse
import com.ralvalix.pegasus.data.network.response.TrackLinkResponse
import com.ralvalix.pegasus.data.network.response.UpdateLocationResponse
import com.ralvalix.pegasus.data.network.response.UpdateTipResponse
import com.ralvalix.pegasus.data.source.remote.ServiceUtils
import com.ralvalix.pegasus.ui.trip.event.UpdateLocationEvent
import com.ralvalix.pegasus.util.networkBoundResource
import com.ralvalix.pegasus.util.networkBoundResource2
import com.mivitra.lib.library.SingleLiveEvent
import com.mivitra.lib.library.util.NumberUtils
import com.mivitra.mapprovider.model.BookingLocation
import com.mivitra.mapprovider.model.DirectionResponse
import com.mivitra.mapprovider.model.MapError
import javax.inject.Inject
import org.json.JSONArray
import org.json.JSONObject

class MyBookDetailViewModel @Inject constructor() : AppViewModel() {
    /**
     * Each SingleLiveEvent below is written by a method of this class and observed by the view.
     * Network results are set inside the success or failure callbacks, and a null or call() on
     * failure lets the view tell the outcomes apart.
     */
    val linkTrackObservable = SingleLiveEvent<TrackLinkResponse>()
    val updateNoteObservable = SingleLiveEvent<EditNoteResponse>()
    val directionObservable = SingleLiveEvent<DirectionResponse>()
    val fleetInfoObservable = SingleLiveEvent<FleetInfoResponse>()
    val trackDriverObservable = SingleLiveEvent<UpdateLocationEvent>()
    val cancelAmountObservable = SingleLiveEvent<CancelAmountResponse>()
    /**
     * Carries the confirmation text built in callApiCheckEta; the view is expected to answer
     * through confirmChangeDes.
     */
    val changeDesObservable = SingleLiveEvent<String>()
    /**
     * The listen* events relay view actions unchanged: the value is only the book id or a true
     * flag passed in by the matching method.
     */
    val listenEditNoteObservable = SingleLiveEvent<String>()
    val listenCallClickObservable = SingleLiveEvent<Boolean>()
    val listenChatClickObservable = SingleLiveEvent<Boolean>()
    val listenEditAdditionalObservable = SingleLiveEvent<String>()
    val listenEditDestinationObservable = SingleLiveEvent<String>()
    val listenEditExtraDestinationObservable = SingleLiveEvent<String>()
    /**
     * Null means the change failed for a reason not mapped to an UpdateBookModel flag, or the
     * request itself failed.
     */
    val updateDesObservable = SingleLiveEvent<UpdateBookModel?>()
    val updateExDesObservable = SingleLiveEvent<UpdateBookModel?>()
    val driverInfoObserver = SingleLiveEvent<DriverInfoResponse>()
    val listenHideButtonObservable = SingleLiveEvent<Boolean>()
    val updateLocationObservable = SingleLiveEvent<UpdateLocationResponse>()
    val updateTipObserve = SingleLiveEvent<UpdateTipResponse>()
    val contactsSuccess = SingleLiveEvent<List<EmergencyContact>>()
    /**
     * Set to 1 when the picked extra stop is within 50 metres of the pickup and to 2 when it is
     * within 50 metres of the destination; no request is sent in either case.
     */
    val validExtraObserver = SingleLiveEvent<Int>()
    /**
     * Set to 1 when the new destination is within 50 metres of the pickup and to 2 when it is
     * within 50 metres of the first extra stop.
     */
    val validDesObserver = SingleLiveEvent<Int>()
    /**
     * Chooses which path the shared edit state follows. It is set in onSearchLocationResults and
     * read later in callApiCheckEta and confirmChangeDes, so a second search before confirmation
     * replaces the first.
     */
    private var isExtra = false
    private var exDestination: BookingLocation? = null
    private var destination: BookingLocation? = null
    /**
     * Last ETA fare received from getChangeDesETA, which may be null. A successful change uses it
     * to overwrite the book's type rate and stored ETA, and it is not cleared afterwards.
     */
    private var bookETA: BookETA? = null
    /**
     * These read-only properties read the repository on every access and hold nothing in the view
     * model, so they always reflect the current stored setting.
     */
    val fleetId: String
        get() = repository.fleetId
    val isSwitchMap: Boolean
        get() = repository.isSwitchMap
    val isOneBookDemand: Boolean
        get() = repository.isOneBookDemand
    val textWaitingStatus: String?
        get() = repository.textWaitingStatus
    val is24h: Boolean
        get() = repository.is24h
    val isDispatchImmediate: Boolean
        get() = repository.isDispatchImmediate
    val imageUrl: String
        get() = repository.imageUrl
    val fleetPhone: String
        get() = repository.fleetPhone
    val unitDistance: String
        get() = repository.unitDistance
    val isSOSTurnOn: Boolean
        get() = repository.isSOSTurnOn
    val sOSNumberSaved: String?
        get() = repository.sosNumberSaved
    val sOSNumberDefault: String?
        get() = repository.sosNumberDefault
    val isConfirmShareLocation: Boolean
        get() = repository.isConfirmShare
    fun updateConfirmShareLocation(isShare: Boolean) {
        repository.updateConfirmShare(isShare)
    }
    val isShowButtonTrack: Boolean
        get() = repository.isShowButtonTrack
    val isTipActive: Boolean
        get() = repository.isTipActive
    val isShowCompany: Boolean
        get() = repository.isShowCompany
    /*
            hide fare for corporate booking
         */
    val hideFareCorpoBooking: Boolean
        get() = repository.hideFareCorpoBooking

    /**
     * The view model relays the request only; the actual note change goes through updateNote.
     */
    fun editNote(bookId: String?) {
        listenEditNoteObservable.value = bookId
    }

    fun onCallClick() {
        listenCallClickObservable.value = true
    }

    fun onChatClick() {
        listenChatClickObservable.value = true
    }

    fun hideButtonShareLocation(isHide: Boolean) {
        listenHideButtonObservable.value = isHide
    }

    fun getBook(bookID: String): Book? {
        return repository.getBook(bookID)
    }

    /**
     * Both wrappers share the private callSubscribe, which differs only in the repository call it
     * makes.
     */
    fun callSubscribe(userId: String) {
        callSubscribe(userId, true)
    }

    fun callUnSubscribe(driverUserId: String) {
        callSubscribe(driverUserId, false)
    }

    fun editAdditionalServices(bookId: String?) {
        listenEditAdditionalObservable.value = bookId
    }

    fun editDestination(bookId: String?) {
        listenEditDestinationObservable.value = bookId
    }

    fun editExtraDestination(bookId: String?) {
        listenEditExtraDestinationObservable.value = bookId
    }

    /**
     * on get location from search
     */
    fun onSearchLocationResults(
        context: Context, data: Intent?,
        inChina: Boolean, bookId: String?,
        hideFare: Boolean, isEditExtra: Boolean
    ) {
        // Nothing happens when the book id is null or the book is not stored locally.
        if (bookId == null) return
        val booking = getBook(bookId) ?: return
        // Stored so that the ETA callback and confirmChangeDes later know which location field to
        // apply.
        isExtra = isEditExtra
        if (isExtra) {
            exDestination =
                data?.getSerializableExtra("extraDestination") as? BookingLocation
            exDestination?.let { extraDestination ->
                extraDestination.isFrom = inChina
                // The book must have both pickup and destination here, or these non-null
                // assertions throw.
                val pickupLocation = booking.pickup!!.latLng
                val destination = booking.destination!!.latLng
                val extraLocation = extraDestination.latLng
                // Location.distanceBetween writes the distance in metres into results[0]. The same
                // array is reused by the second check, which overwrites the first value.
                val results = FloatArray(1)
                Location.distanceBetween(
                    pickupLocation.latitude, pickupLocation.longitude,
                    extraLocation.latitude, extraLocation.longitude, results
                )
                // Example: an extra stop 30 m from the pickup gives 30 <= 50, so code 1 is
                // emitted. A stop 200 m from the pickup and 40 m from the destination gives code
                // 2. Only when both distances exceed 50 m is an ETA requested.
                if (results[0] <= 50) {
                    // same pickup and extra
                    validExtraObserver.value = 1
                } else {
                    Location.distanceBetween(
                        destination.latitude, destination.longitude,
                        extraLocation.latitude, extraLocation.longitude, results
                    )
                    if (results[0] <= 50) {
                        // same destination and extra
                        validExtraObserver.value = 2
                    } else {
                        // call api
                        callApiCheckEta(extraDestination, bookId, hideFare, context)
                    }
                }
            }

        } else {
            destination =
                data?.getSerializableExtra("destination") as? BookingLocation
            destination?.let { destinationResponse ->
                destinationResponse.isFrom = inChina
                val destination = destinationResponse.latLng
                // check destination with pickup location or extra
                val listExtra = booking.extraDestinations
                // With no extra stops the new destination is compared only with the pickup.
                // Otherwise it is compared only with the first extra stop, and the pickup is not
                // checked.
                if (listExtra.isNullOrEmpty()) {
                    // The pickup must be present here or the assertion throws.
                    val pickupLocation = booking.pickup!!.latLng
                    val results = FloatArray(1)
                    Location.distanceBetween(
                        pickupLocation.latitude, pickupLocation.longitude,
                        destination.latitude, destination.longitude, results
                    )
                    if (results[0] <= 50) {
                        // same pickup and destination
                        validDesObserver.value = 1
                    } else {
                        // call api
                        callApiCheckEta(destinationResponse, bookId, hideFare, context)
                    }
                } else {
                    // Only index 0 is used, which matches changeExDestination sending a
                    // single-item extra destination list.
                    val extraLocation = listExtra[0].latLng
                    val results = FloatArray(1)
                    Location.distanceBetween(
                        extraLocation.latitude, extraLocation.longitude,
                        destination.latitude, destination.longitude, results
                    )
                    if (results[0] <= 50) {
                        // same destination and extra
                        validDesObserver.value = 2
                    } else {
                        // call api
                        callApiCheckEta(destinationResponse, bookId, hideFare, context)
                    }
                }
            }
        }
    }

    private fun callApiCheckEta(
        destination: BookingLocation,
        bookId: String?, hideFare: Boolean,
        context: Context
    ) {
        // call api
        if (bookId == null) return
        // The request body holds the book id, a pegasus flag set to true, and a destination object
        // that contains only the geo value of the picked location.
        val etaRequest = HashMap<String, Any>()
        val des = HashMap<String, Any>()
        // The picked location must carry a geo value or this assertion throws before any request
        // is made.
        des["geo"] = destination.geo!!
        etaRequest["bookId"] = bookId
        etaRequest["pegasus"] = true
        etaRequest["destination"] = des
        // The loading indicator is closed by changeDestination or changeExDestination on their
        // server response; the confirmation branch does not close it here.
        showLoading()
        networkBoundResource2(
            viewModelScope,
            fetch = {
                repository.getChangeDesETA(etaRequest)
            },
            onFetchSuccess = {
                val fare = it.eta?.fare
                bookETA = fare
                if (it.actualFare || fare == null) {
                    // nothing to confirm, change directly
                    if (isExtra) changeExDestination(exDestination, bookId)
                    else changeDestination(destination, bookId)
                } else {
                    // The fare is rounded for its currency before being put into the prompt. When
                    // hideFare is true an empty string replaces the price in the same string
                    // resource.
                    val currencyIso = fare.currencyISO
                    val price = NumberUtils.roundNumber(currencyIso, fare.etaFare)
                    val message =
                        if (hideFare) context.getString(
                            R.string.confirm_change_destination,
                            ""
                        ) else context.getString(
                            R.string.confirm_change_destination, price
                        )
                    // The change is not sent yet. It waits for confirmChangeDes, which reuses the
                    // stored location and bookETA.
                    changeDesObservable.setValue(message)
                }
            },
            onFetchFailed = {
                showLoadingError()
            }
        )
    }

    /**
     * Applies the location stored by the last onSearchLocationResults call. If that search
     * produced no location, nothing is sent and no loading is shown.
     */
    fun confirmChangeDes(bookId: String) {
        if (isExtra) {
            val exDestination = exDestination
            if (exDestination != null) {
                showLoading()
                changeExDestination(exDestination, bookId)
            }
        } else {
            val destination = destination
            if (destination != null) {
                showLoading()
                changeDestination(destination, bookId)
            }
        }
    }

    /**
     * Sends a destination change and, only when the server returns code 1, mirrors it in the local
     * booking.
     */
    private fun changeDestination(
        bookingLocation: BookingLocation,
        bookId: String
    ) {
        val book = getBook(bookId) ?: return
        // The location is serialised with Gson into JSON fields, then bookId and fleetId are
        // added; put replaces any field of the same name.
        val param = JSONObject(Gson().toJson(bookingLocation))
        param.put("bookId", bookId)
        param.put("fleetId", book.fleetId)
        networkBoundResource(
            viewModelScope,
            fetch = {
                repository.updateDestinationAsync(param)
            },
            onFetchSuccess = {
                closeLoading()
                if (it.returnCode == 1) {
                    // The local record is updated only after the server accepts, so a rejected
                    // change leaves the stored booking as it was.
                    repository.updateDestination(bookId, bookingLocation)
                    // The type rate falls back to the book's stored etaTypeRate when no ETA fare
                    // was received, for example when getChangeDesETA returned no fare.
                    var typeRate = book.etaTypeRate
                    bookETA?.let { bookETA ->
                        typeRate = bookETA.typeRate
                        repository.updateBook(bookId, bookETA.typeRate, bookETA)
                    }
                    val updateModel = UpdateBookModel(bookingLocation, typeRate)
                    updateDesObservable.setValue(updateModel)
                } else {
                    // The first false flag wins, in this order: pickup-distance limit, then
                    // drop-off country, then different pickup country. Example: if both
                    // limitPOBDistance and validDOCountry are false, only isLimitPOB = false is
                    // reported.
                    val info = it.info
                    updateDesObservable.setValue(
                        when {
                            info != null && !info.limitPOBDistance -> UpdateBookModel(isLimitPOB = false)
                            info != null && !info.validDOCountry -> UpdateBookModel(isValidDOCountry = false)
                            info != null && !info.validDiffPUCountry -> UpdateBookModel(
                                isValidDiffPUCountry = false
                            )
                            else -> null
                        }
                    )
                }
            },
            onFetchFailed = {
                updateDesObservable.setValue(null)
            }
        )
    }

    /**
     * Works like changeDestination but sends the extra stop as a one-element extraDestination
     * array, so the stored extra list becomes this single stop.
     */
    private fun changeExDestination(
        bookingLocation: BookingLocation?,
        bookId: String
    ) {
        val book = getBook(bookId) ?: return
        bookingLocation?.let {
            val param = JSONObject()
            param.put("bookId", bookId)
            param.put("fleetId", book.fleetId)
            // BookingLocation.to converts the list into the form JSONArray accepts, so the request
            // carries an array even for one stop.
            val jsonArray = JSONArray(BookingLocation.to(arrayListOf(bookingLocation)))
            param.put("extraDestination", jsonArray)
            networkBoundResource(
                viewModelScope,
                fetch = {
                    repository.updateExtraDestinationAsync(param)
                },
                onFetchSuccess = {
                    closeLoading()
                    if (it.returnCode == 1) {
                        // The local list is replaced with a one-item list instead of being
                        // appended to.
                        repository.updateExDestinationLocal(bookId, arrayListOf(bookingLocation))
                        var typeRate = book.etaTypeRate
                        bookETA?.let { bookETA ->
                            typeRate = bookETA.typeRate
                            repository.updateBook(bookId, bookETA.typeRate, bookETA)
                        }
                        val updateModel = UpdateBookModel(bookingLocation, typeRate)
                        updateExDesObservable.setValue(updateModel)
                    } else {
                        val info = it.info
                        updateExDesObservable.setValue(
                            when {
                                info != null && !info.limitPOBDistance -> UpdateBookModel(
                                    isLimitPOB = false
                                )
                                info != null && !info.validDOCountry -> UpdateBookModel(
                                    isValidDOCountry = false
                                )
                                info != null && !info.validDiffPUCountry -> UpdateBookModel(
                                    isValidDiffPUCountry = false
                                )
                                else -> null
                            }
                        )
                    }
                },
                onFetchFailed = {
                    updateExDesObservable.setValue(null)
                }
            )
        }
    }

    // subscribes to or unsubscribes from updates of the given user
    private fun callSubscribe(userId: String, isSubscribe: Boolean) {
        // Subscribing and unsubscribing build the same payload from the user id; only the
        // repository call differs.
        val data = ServiceUtils.getSubscribe(userId)
        val fetch = if (isSubscribe) {
            repository.callSubscribe(data)
        } else {
            repository.callUnSubscribe(data)
        }
        networkBoundResource(viewModelScope, fetch = {
            fetch
        })
    }

    /**
     * Requests the driver's current position once. Failures and non-1 return codes emit nothing.
     */
    fun getTrackDriver(userId: String) {
        val subscribe = ServiceUtils.getSubscribe(userId)
        networkBoundResource(viewModelScope,
            fetch = {
                repository.getTrackDriver(subscribe)
            }, onFetchSuccess = {
                if (it.returnCode == 1) {
                    // When cur is missing the event is still emitted, carrying the user id and the
                    // focus flag but no coordinates. cur is read as latitude at index 0 and
                    // longitude at index 1.
                    val event = UpdateLocationEvent()
                    val cur = it.cur
                    if (cur != null) {
                        event.lat = cur[0]
                        event.lon = cur[1]
                    }
                    event.isFocusDirection = true
                    event.userId = userId
                    trackDriverObservable.setValue(event)
                }
            }
        )
    }

    /**
     * get cancel amount for user cancel
     * @param fleetId
     * @param bookId
     */
    fun getCancelAmount(fleetId: String?, bookId: String?) {
        showLoading()
        // Both arguments must be non-null or the assertions throw. The loading indicator shown
        // above is closed in either callback.
        val data = ServiceUtils.getJSONCancelJob(fleetId!!, bookId!!)
        networkBoundResource(
            viewModelScope,
            fetch = {
                repository.getCancelAmount(data)
            },
            onFetchSuccess = {
                closeLoading()
                cancelAmountObservable.setValue(it)
            },
            onFetchFailed = {
                closeLoading()
                cancelAmountObservable.value = null
            }
        )
    }

    fun getFleetInfo(
        fleetId: String?,
        vehicleType: String?, pricingType: Int
    ) {
        // fleetId must be non-null; vehicleType may be null and is passed through unchanged.
        val data = ServiceUtils.getJSONGetIconOnMap(fleetId!!, vehicleType, pricingType)
        networkBoundResource(
            viewModelScope,
            fetch = {
                repository.getFleetInfo(data)
            },
            onFetchSuccess = {
                fleetInfoObservable.setValue(it)
            },
            onFetchFailed = {
                fleetInfoObservable.setValue(null)
            }
        )
    }

    /**
     * The server response carries no note, so the note sent is copied into it before emitting. The
     * local copy is updated only when the server returns 1, and bookId must then be non-null.
     */
    fun updateNote(note: String, bookId: String?) {
        val options = JSONObject()
        options.put("note", note)
        options.put("bookId", bookId)
        networkBoundResource(
            viewModelScope,
            fetch = {
                repository.updateNote(options)
            },
            onFetchSuccess = {
                if (1 == it.returnCode) {
                    it.note = note
                    updateNoteObservable.setValue(it)
                    repository.updateNote(bookId!!, note)
                }
            }
        )
    }

    /**
     * The map provider returns either a DirectionResponse or a MapError; any other result type is
     * ignored.
     */
    fun displayRoute(
        context: Context, start: String,
        end: Array<String>, travelMode: String?
    ) {
        networkBoundResource2(
            viewModelScope,
            fetch = {
                getMapProvider(context, repository)
                    .direction(start, end, true, travelMode)
            },
            onFetchSuccess = {
                when (it) {
                    is DirectionResponse -> directionObservable.setValue(it)
                    is MapError -> {
                        // code 1: reset the map provider and refresh the map token
                        if (it.code != 1) showLoadingError()
                        else {
                            // For error code 1 the cached provider is dropped and a new map token
                            // is requested, so the next displayRoute call builds a fresh provider.
                            // No route is shown for this call.
                            mapProvider = null
                            getMapToken(repository)
                        }
                    }
                }
            }
        )
    }

    /**
     * Fire-and-forget: the SOS request has no success or failure handling here.
     */
    fun callAPISOS(latLng: LatLng, bookId: String?) {
        val json = ServiceUtils.getJsonCallSOS(latLng, bookId)
        networkBoundResource(
            viewModelScope,
            fetch = {
                repository.sos(json)
            }
        )
    }

    /**
     * Uses the fleet id stored in the repository, not one supplied by the caller.
     */
    fun getLinkTrack() {
        networkBoundResource2(
            viewModelScope,
            fetch = {
                repository.getLinkTrack(repository.fleetId)
            },
            onFetchSuccess = {
                linkTrackObservable.setValue(it)
            },
            onFetchFailed = {
                showLoadingError()
            }
        )
    }

    /**
     * The params may hold a null userId, which is passed through as given. Failure triggers call()
     * instead of delivering a response.
     */
    fun getDriverInfo(driverUserId: String?) {
        val params = JSONObject()
        params.put("userId", driverUserId)
        networkBoundResource(
            viewModelScope,
            fetch = {
                repository.getDriverInfo(params)
            },
            onFetchSuccess = {
                driverInfoObserver.setValue(it)
            },
            onFetchFailed = {
                driverInfoObserver.call()
            }
        )

    }

    fun updateBook(book: Book) {
        repository.updateBook(book)
    }

    /**
     * On success the share flag is saved both as a general setting and on the booking itself,
     * without checking a return code.
     */
    fun updateShareLocationToServer(bookId: String, isShare: Boolean) {
        val params = JSONObject()
        params.put("bookId", bookId)
        params.put("shareLocation", isShare)
        networkBoundResource(
            viewModelScope,
            fetch = {
                repository.updateShareLocationToServer(params)
            },
            onFetchSuccess = {
                updateLocationObservable.setValue(it)
                repository.updateShareLocation(isShare)
                repository.updateShareLocationByBook(bookId, isShare)
            },
            onFetchFailed = {
                updateLocationObservable.call()
            }
        )
    }

    /**
     * Unlike the other calls here, success is judged by return code 200. Any other code is treated
     * the same as a failed fetch.
     */
    fun getContacts() {
        networkBoundResource2(
            viewModelScope,
            fetch = {
                repository.getContacts()
            },
            onFetchSuccess = {
                if (it.returnCode == 200) {
                    contactsSuccess.setValue(it.response)
                } else {
                    contactsSuccess.call()
                }
            },
            onFetchFailed = {
                contactsSuccess.call()
            }
        )
    }

    /**
     *  Send SMS for the booking
     * @param bookId
     */
    fun sendSms(bookId: String) {
        val data = HashMap<String, Any>()
        data["bookId"] = bookId
        // Both callbacks are empty, so the view gets no result whether or not the SMS request
        // succeeds.
        networkBoundResource2(
            viewModelScope,
            fetch = {
                repository.sendSms(data)
            },
            onFetchSuccess = {},
            onFetchFailed = {}
        )
    }

    /**
     * update tip for trip
     *
     * @param tip - tip wants.
     * @param bookId - bookId
     *
     */
    fun updateTip(bookId: String, tip: Int) {
        // The loading indicator is closed in both callbacks. On success the local tip is set to
        // the requested value without checking the response's return code.
        showLoading()
        val data = HashMap<String, Any>()
        data["bookId"] = bookId
        data["tip"] = tip
        networkBoundResource2(
            viewModelScope,
            fetch = {
                repository.updateTipBookRemote(data)
            },
            onFetchSuccess = {
                closeLoading()
                repository.updateTipBook(bookId, tip)
                updateTipObserve.setValue(it)
            },
            onFetchFailed = {
                closeLoading()
                updateTipObserve.call()
            }
        )
    }
}
