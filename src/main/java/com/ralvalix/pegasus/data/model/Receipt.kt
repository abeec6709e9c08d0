/*
 * Carries a finished trip's receipt: fare parts with their on/off flags, payment and cancellation
 * details, and the pickup and destination addresses. shortAddress1 and shortAddress2 reduce an
 * AddressDetail to one line, and paiByString turns a transaction status and canceller into a
 * payment label.
 */
package com.ralvalix.pegasus.data.model

import com.mivitra.mapprovider.model.BookingLocation
import com.ralvalix.pegasus.data.model.user.CreditCard
import java.io.Serializable

/** Receipt of a finished trip; the fare fields mirror the Receipt table. */
class Receipt : Serializable {
    var bookId: String? = null
    var symbol: String? = null
    var total: Double = 0.0
    var paidBy: String? = null
    var avatar: String? = null
    var driverName: String? = null
    var canceller: String? = null
    var tip: Double = 0.0
    var promo: Double = 0.0
    var fare: Double = 0.0
    var subTotal: Double = 0.0
    var bookingFeeActive: Boolean = false
    /**
     * Fee amounts and their *Active flags, such as tollFee and tollFeeActive, are independent
     * fields; nothing in this class derives one from the other.
     */
    var tollFee: Double = 0.0
    var paymentType: Int = 0
    var transactionStatus: String? = null
    var currencyISOCharged: String? = null
    var totalCharged: Double = 0.0
    var techFee: Double = 0.0
    var tax: Double = 0.0
    var rating: Int = 0
    var additionalServices: List<AddServiceModel>? = null
    var creditInfo: CreditCard? = null
    var carTypeService: String? = null
    var minimum: Boolean = false
    var partnerCommission: Double = 0.0
    var bookFrom: String? = null
    var tipActive: Boolean = false
    var taxActive: Boolean = false
    var heavyTrafficActive: Boolean = false
    var surchargeParameter: Double = 0.0
    var meetDriverFee: Double = 0.0
    var airportValue: Double = 0.0
    var minimumValue: Double = 0.0
    var techFeeValue: Double = 0.0
    var heavyTraffic: Double = 0.0
    var serviceActive: Boolean = false
    var serviceFee: Double = 0.0
    var otherFeeActive: Boolean = false
    var otherFees: Double = 0.0
    var paymentStatus: String? = null
    var isPending: Boolean = false
    var airportActive: Boolean = false
    var tollFeeActive: Boolean = false
    var meetDriverActive: Boolean = false
    var rushHourActive: Boolean = false
    var rushHour: Double = 0.0
    var addNote: Boolean = false
    var otherFeesDetails: String? = null
    var techFeeActive: Boolean = false

    var completedTime: String? = null
    var timeZoneDestination: String? = null
    var hideFare: Boolean = false
    var pickup: String? = null
    /**
     * Structured parts of the pickup address, the input for shortAddress1 or shortAddress2.
     */
    var pickupAddressDetails: BookingLocation.AddressDetail? = null
    var destination: String? = null
    var destinationAddressDetails: BookingLocation.AddressDetail? = null
    /**
     * Extra stops are kept as full BookingLocation objects, unlike pickup and destination, which
     * are stored as text plus details.
     */
    var extraDestination: List<BookingLocation>? = null

    /** Short address, house number first (address format 0); null when the details name nothing. */
    fun shortAddress1(details: BookingLocation.AddressDetail): String? =
        shortAddress(details.pointOfInterest, details.streetNumber, details.route)

    /** Short address, street first (address format 1). */
    fun shortAddress2(details: BookingLocation.AddressDetail): String? =
        shortAddress(details.pointOfInterest, details.route, details.streetNumber)

    /**
     * The place name wins when it is non-empty; otherwise the non-empty street parts are joined by
     * spaces, so ("", "12", "Main St") gives "12 Main St" and no usable parts give null.
     */
    private fun shortAddress(place: String?, vararg street: String?): String? =
        place?.takeIf { it.isNotEmpty() }
            ?: street.filterNot { it.isNullOrEmpty() }.joinToString(" ").takeIf { it.isNotEmpty() }

    companion object {
        /** How the trip ended or was paid, e.g. ("cash", null) gives "Paid by cash". */
        fun paiByString(transactionStatus: String?, canceller: String?): String = when (transactionStatus?.lowercase()) {
            // A null or empty status gives an empty label. Matching is case-insensitive because
            // the status is lowercased, but the "Paid by" text keeps the original case, so "Card"
            // gives "Paid by Card".
            null, "" -> ""
            "canceled", "cancelled" -> if (canceller.isNullOrEmpty()) "Canceled" else "Canceled by $canceller"
            "noshow" -> "No show"
            "incident" -> "Incident"
            else -> "Paid by $transactionStatus"
        }
    }
}
