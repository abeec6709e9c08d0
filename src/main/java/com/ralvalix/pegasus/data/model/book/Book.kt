/*
 * Holds one booking as a mutable Serializable bean whose fields stay null, false or zero until
 * server data fills them. The push handlers find, insert and replace bookings in the store by
 * bookId, overwrite status and stoppedDispatch, and post the changed copy on the bus. Only
 * vehicleModeAndMake is derived; every other member is plain state.
 */
package com.ralvalix.pegasus.data.model.book

import com.mivitra.mapprovider.model.BookingLocation
import com.ralvalix.pegasus.data.model.AddServiceModel
import com.ralvalix.pegasus.data.model.Promo
import java.io.Serializable

/** A booking as the server sends it; its fields mirror the Book table (p_* / d_* live in pickup / destination). */
class Book : Serializable {
    /**
     * The key for every store lookup, update and delete. When the server's info has no id, the
     * push handlers copy in the push's own bookId.
     */
    var bookId: String? = null
    var fleetId: String? = null
    var vhcId: String? = null
    var addServices: List<AddServiceModel>? = null
    var vehicleType: String? = null
    /**
     * Set to true by the stop-dispatch push, both in the store and on the copy that is posted.
     */
    var stoppedDispatch: Boolean = false
    var localToken: String? = null
    var crossToken: String? = null
    var gateWay: String? = null
    var dispatchImmediate: Boolean = false
    var route: String? = null
    var cardType: String? = null
    var vhcPhone: String? = null
    var cardMask: String? = null
    var pickUpTime: String? = null
    var vehicleAvatar: String? = null
    var vehicleModel: String? = null
    var vehicleMake: String? = null
    var vehicleTypeRequest: String? = null
    var note: String? = null
    var crossZone: Boolean = false
    var sameZone: Boolean = false
    var timePickUp: String? = null
    var createdTime: String? = null
    var meetDriverFee: Double = 0.0
    var bookFrom: String? = null
    var token: String? = null
    var pickup: BookingLocation? = null
    var liked: Boolean = false
    var paymentType: Int = 0
    var travelerType: Int = 0
    var policies: String? = null
    var currencySymbol: String? = null
    /**
     * Pushes set 1 on accept, trip start or arrival, and 3 on drop-off. An accepted booking with
     * status 4 gets the reservation text.
     */
    var status: Int = 0
    var pricingType: Int = 0
    var destination: BookingLocation? = null
    var extraDestinations: List<BookingLocation>? = null
    var etaTypeRate: Int = 0
    var driverAvatar: String? = null
    var instructionLink: String? = null
    var driverFirstName: String? = null
    var rideSharing: Boolean = false
    /**
     * A non-zero value makes an accept push use the reservation text.
     */
    var type: Int = 0
    var typeRate: Int = 0
    var driverLastName: String? = null
    var driverPhone: String? = null
    var driverUserId: String? = null
    var driverLat: Double = 0.0
    var driverLon: Double = 0.0
    var plateNumber: String? = null
    var travelMode: String? = null
    var currencyISO: String? = null
    var pobDestinations: List<BookingLocation>? = null
    var instruction: String? = null
    var dispatch3rd: Boolean = false
    var mode: Int = 0
    var isShareLocationByBook: Boolean = false
    var rating: String? = null
    var dispatchRideSharing: Boolean = false
    var caseNumber: String? = null
    var companyName: String? = null
    var airline: String? = null
    var flightNumber: String? = null
    var zoneId: String? = null
    var paxNumber: String? = null
    var luggageNumber: String? = null
    var driverEVPNumber: String? = null
    var driverEVPExpDate: String? = null
    var promoInfo: Promo? = null
    var superHelper: Boolean = false
    var bookETA: BookETA? = null
    var tip: Int = 0
    var promoValue: String? = null

    /** Not stored: -1 tells listeners the booking is gone. */
    var updateStatus: Int = 0

    /**
     * Joins the non-empty parts, make first, with one space. Make "Toyota" and model "Yaris" give
     * "Toyota Yaris"; a null make gives just "Yaris".
     */
    val vehicleModeAndMake: String
        get() = listOfNotNull(vehicleMake, vehicleModel).filter { it.isNotEmpty() }.joinToString(" ")

    /**
     * Named codes; FROM_AIRPORT is 1.
     */
    object Mode {
        const val FROM_AIRPORT = 1
    }
}
