/*
 * Backs the trip option screen with state read from the shared TripViewModel and the option-level
 * OptionViewModel. checkFlightInfo works as a toggle: stored flight info is cleared and removeInfo
 * fires, or else the airport schedule is fetched and posted to airportInfo. The other getters
 * derive flags, currency and distance unit from the nearby-vehicle data, with defaults when it is
 * absent.
 */
package com.ralvalix.pegasus.ui.trip.option.act

import android.content.Context

import androidx.lifecycle.viewModelScope

import com.ralvalix.pegasus.AppViewModel
import com.ralvalix.pegasus.data.model.AirportInfo.InfoAir
import com.ralvalix.pegasus.data.model.book.Book
import com.ralvalix.pegasus.data.model.vehicle.VehicleDriverNear
import com.ralvalix.pegasus.ui.trip.TripViewModel
import com.ralvalix.pegasus.util.DateUtils
import com.ralvalix.pegasus.util.networkBoundResource
import com.mivitra.lib.library.SingleLiveEvent

import javax.inject.Inject

import org.json.JSONObject

class OptionViewModel @Inject constructor(val tripViewModel: TripViewModel,
                                          val optionViewModel: com.ralvalix.pegasus.ui.trip.option.OptionViewModel) : AppViewModel() {

    val airportInfo = SingleLiveEvent<List<InfoAir?>?>()
    val removeInfo = SingleLiveEvent<Any>()

    override fun resume(context: Context) {
        super.resume(context)
        if (mFirstLoad) {
            mFirstLoad = false
        }
    }

    fun checkFlightInfo(flight: String) {
        // When info is already set, this call clears it instead of running a new lookup.
        optionViewModel.infoAir?.let {
            optionViewModel.infoAir = null
            removeInfo.call()
            return
        }
        showLoading()
        val airportIcao = tripViewModel.airportICao
        val airportTz = tripViewModel.airportTimezone
        // Without a chosen pickup time, the literal "Now" is sent.
        var pickUpTime: String? = "Now"
        tripViewModel.timePickUp?.let {
            pickUpTime = DateUtils.formatDate(it)
        }
        val params = JSONObject()
        // The flight code is split by digits: "AB123" gives airline "AB" and flight number "123".
        params.put("airlineIcao", flight.replace(Regex("[0-9]"), ""))
        params.put("airportIcao", airportIcao)
        params.put("pickUpTime", pickUpTime)
        params.put("flightNumber", flight.replace(("[^0-9]").toRegex(), ""))
        params.put("timezone", airportTz)
        //FROM_AIRPORT -> set "destination" or else "origin"
        val direction = if (tripViewModel.mode == Book.Mode.FROM_AIRPORT) {
            "destination"
        } else {
            "origin"
        }
        params.put("direction", direction)
        // On success, loading is closed and the info list is posted. On failure, airportInfo fires
        // with no value.
        viewModelScope.networkBoundResource(
                fetch = {
                    repository.getAirportSchedules(params)
                }, onFetchSuccess = {
            closeLoading()
            airportInfo.value = it.info
        }, onFetchFailed = {
            airportInfo.call()
        })
    }

    fun setFlightInfo(infoAir: InfoAir) {
        optionViewModel.infoAir = infoAir
    }

    fun isAffiliate(): Boolean {
        val vehicleDriverNear: VehicleDriverNear? = tripViewModel.vehicleDriverNear.value
        return vehicleDriverNear?.crossZone ?: false
    }

    fun isDisableHourlyRate(): Boolean {
        return repository.isDisableHourlyRate
    }

    fun getCurrencyISO(): String {
        val vehicleDriverNear: VehicleDriverNear? = tripViewModel.vehicleDriverNear.value
        // Returns "USD" when the vehicle data, its currency object or the iso field is missing.
        vehicleDriverNear?.currency?.asJsonObject?.get("iso")?.asString?.let {
            return it
        }
        return "USD"
    }

    fun getUnitDistance(): String {
        val vehicleDriverNear: VehicleDriverNear? = tripViewModel.vehicleDriverNear.value
        // The unit is the second element of the info array; "mi" is returned when the data is
        // missing.
        vehicleDriverNear?.info?.asJsonArray?.get(1)?.asString?.let {
            return it
        }
        return "mi"
    }

    fun isETABasicFare(): Boolean {
        val vehicleDriverNear: VehicleDriverNear? = tripViewModel.vehicleDriverNear.value
        vehicleDriverNear?.let {
            // vehicleTypeRequest must be non-null whenever vehicle data exists. The result is true
            // only for a matched type with no actual fare that is not cross-zone.
            val vehicleType = vehicleDriverNear.getVehicleNearByType(tripViewModel.vehicleTypeRequest!!)
            return vehicleType?.let { t ->
                !t.actualFare && !vehicleDriverNear.crossZone
            } ?: false
        }
        return false
    }

    fun isApplyFlight(): Boolean {
        try {
            val vehicleDriverNear: VehicleDriverNear? = tripViewModel.vehicleDriverNear.value
            vehicleDriverNear?.let {
                // Element 7 of the info array holds the flag. Any exception, such as a short array
                // or a non-boolean value, gives false.
                return vehicleDriverNear.info?.asJsonArray?.get(7)?.asBoolean ?: false
            }
        } catch (e: Exception) {
        }
        return false
    }

    fun is24h(): Boolean {
        return repository.is24h
    }
}
