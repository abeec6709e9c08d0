/*
 * Models the fleet configuration that arrives inside the user info as mutable Serializable beans,
 * with all fields null, false or zero until filled. FleetInfo holds top-level switches, labels,
 * limits and lists. It also points to nested holders for general switches, the about page, tip
 * defaults, wallet and outstanding-payment settings. AdditionalService, SyncPaxProfile and
 * LimitPOBDistance declare no members, so only the presence or absence of one can be told.
 */
package com.ralvalix.pegasus.data.model.fleet

import com.ralvalix.pegasus.data.model.OutstandingPaymentSetting
import java.io.Serializable

/** Fleet settings sent inside the user info; its fields mirror the FleetInfo table. */
class FleetInfo : Serializable {
    /**
     * Preset tip choices, one Int value per entry.
     */
    var tipDefaultValues: List<ModelTipDefault>? = null
    var tipPaymentMethod: TipPaymentMethod? = null
    var walletSetting: WalletSetting? = null
    var outstandingSetting: OutstandingPaymentSetting? = null
    var fleetId: String? = null
    var name: String? = null
    var phone: String? = null
    var unitDistance: Int = 0
    var format24Hour: Boolean = false
    var maximumBookAhead: Long = 0
    var additionalService: AdditionalService? = null
    var oneActiveOnDemandBooking: Boolean = false
    var generalSetting: GeneralSetting? = null
    var tipActive: Boolean = false
    var homeHeading: String? = null
    var googleAddress: Int = 0
    var showTrackLink: Boolean = false
    var wrongPsg: Boolean = false
    var isPartyLoc: Boolean = false
    var remindPaxToRate: Boolean = false
    var dispatch3rd: Boolean = false
    var bookNowLabel: String? = null
    var bookLaterLabel: String? = null
    var multiGateway: Boolean = false
    var drvRating: Boolean = false
    var carRating: Boolean = false
    var aboutSetting: AboutSetting? = null
    var showCompany: Boolean = false
    var showEstimatedFare: Boolean = false
    var limitPOBDistance: LimitPOBDistance? = null
    var syncPaxProfile: SyncPaxProfile? = null
    var sosDefault: String? = null
    var countryCode: String? = null
    var carTypeInfo: Boolean = false
    var waitingForProcessLabel: String? = null
    /**
     * Currencies of the fleet, each an ISO code with its symbol.
     */
    var currencies: List<Currency>? = null
    /**
     * Payment methods the fleet offers, in the same shape the card list reply uses.
     */
    var paymentClearanceHouses: List<PaymentMethod>? = null

    /** Fleet switches that have no column of their own (stored as JSON in generalSetting). */
    class GeneralSetting : Serializable {
        var requireCreditCard: Boolean = false
        var showPromo: Boolean = false
        var switchMap: Boolean = false
        var optionalEmail: Boolean = false
        var requireGender: Boolean = false
        var requireIC: Boolean = false
        var requireICImage: Boolean = false
        var hideFareCorporate: Boolean = false
        var mof: Boolean = false
        var allowICImage: Boolean = false
        var disableHourlyRate: Boolean = false
        var showAdvanceInfo: Boolean = false
        var showCorporate: Boolean = false
        var sos: Boolean = false
    }

    /**
     * Has no members; a FleetInfo either references one or holds null.
     */
    class AdditionalService : Serializable

    class AboutSetting : Serializable {
        var pax: Pax? = null
        var phone: String? = null
        var website: String? = null

        /**
         * Passenger texts for the about page: terms of use, policy and contentFrom.
         */
        class Pax : Serializable {
            var contentFrom: String? = null
            var termOfUse: String? = null
            var policy: String? = null
        }
    }

    class SyncPaxProfile : Serializable

    class LimitPOBDistance : Serializable

    /**
     * One preset tip amount.
     */
    class ModelTipDefault : Serializable {
        var value: Int = 0
    }

    /** Map keys of the fleet and of the passenger app (p*). */
    class GoogleKey : Serializable {
        var googleKey: String? = null
        var clientId: String? = null
        var secretKey: String? = null
        var pGoogleKey: String? = null
        var pClientId: String? = null
        var pSecretKey: String? = null
    }
}
