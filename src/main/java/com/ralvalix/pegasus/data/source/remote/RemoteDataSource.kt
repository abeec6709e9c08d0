/*
 * Serves the app's remote data over two transports: REST calls through AppApi and named events on
 * the shared QUpSocketImpl connection. REST URLs join a base read from dbSource on every access
 * with a path constant. The report endpoints use serverReport and everything else uses server.
 * Many REST calls run inside retryIO, which on an "invalid_request" HTTP error starts
 * refreshToken, waits two seconds and tries the call once more; refreshToken gets a token through
 * getToken and saves it as JSON in dbSource. Socket calls return Deferred replies from the
 * connection opened by connect, and checkFleetCode reads a cache in dbSource before going to the
 * network.
 */
package com.ralvalix.pegasus.data.source.remote

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.ralvalix.pegasus.data.model.APIErrorResponse
import com.ralvalix.pegasus.data.model.AddServiceModel
import com.ralvalix.pegasus.data.model.AirportInfo
import com.ralvalix.pegasus.data.model.AvisFleetModel
import com.ralvalix.pegasus.data.model.Banner
import com.ralvalix.pegasus.data.model.EmergencyContactResponse
import com.ralvalix.pegasus.data.model.ReferralHistoryResponse
import com.ralvalix.pegasus.data.model.SOSNumberResponse
import com.ralvalix.pegasus.data.model.book.Message
import com.ralvalix.pegasus.data.model.user.UserInfo
import com.ralvalix.pegasus.data.network.AppApi
import com.ralvalix.pegasus.data.network.response.AboutSettingResponse
import com.ralvalix.pegasus.data.network.response.AddCardResponse
import com.ralvalix.pegasus.data.network.response.AddPlaceResponse
import com.ralvalix.pegasus.data.network.response.BookDetailResponse
import com.ralvalix.pegasus.data.network.response.BookETAResponse
import com.ralvalix.pegasus.data.network.response.CancelAmountResponse
import com.ralvalix.pegasus.data.network.response.ClientSecretResponse
import com.ralvalix.pegasus.data.network.response.CompanyResponse
import com.ralvalix.pegasus.data.network.response.DeleteCardResponse
import com.ralvalix.pegasus.data.network.response.DriverInfoResponse
import com.ralvalix.pegasus.data.network.response.ETAResponse
import com.ralvalix.pegasus.data.network.response.EditNoteResponse
import com.ralvalix.pegasus.data.network.response.EditProfileResponse
import com.ralvalix.pegasus.data.network.response.FavouritePlacesResponse
import com.ralvalix.pegasus.data.network.response.FlatRateResponse
import com.ralvalix.pegasus.data.network.response.FleetInfoResponse
import com.ralvalix.pegasus.data.network.response.FleetResponse
import com.ralvalix.pegasus.data.network.response.GetTicketResponse
import com.ralvalix.pegasus.data.network.response.InboxDetailResponse
import com.ralvalix.pegasus.data.network.response.InboxResponse
import com.ralvalix.pegasus.data.network.response.InboxUnReadResponse
import com.ralvalix.pegasus.data.network.response.ListBookResponse
import com.ralvalix.pegasus.data.network.response.ListCardResponse
import com.ralvalix.pegasus.data.network.response.ListForceRatingResponse
import com.ralvalix.pegasus.data.network.response.ListPromoResponse
import com.ralvalix.pegasus.data.network.response.ListReceiptResponse
import com.ralvalix.pegasus.data.network.response.ListValueDefaultResponse
import com.ralvalix.pegasus.data.network.response.ListVehicleResponse
import com.ralvalix.pegasus.data.network.response.LogConfigResponse
import com.ralvalix.pegasus.data.network.response.OutStandingResponse
import com.ralvalix.pegasus.data.network.response.PayOutStandingResponse
import com.ralvalix.pegasus.data.network.response.PromoResponse
import com.ralvalix.pegasus.data.network.response.RatingResponse
import com.ralvalix.pegasus.data.network.response.ReferResponse
import com.ralvalix.pegasus.data.network.response.RequestBookResponse
import com.ralvalix.pegasus.data.network.response.SendEmailResponse
import com.ralvalix.pegasus.data.network.response.SignInResponse
import com.ralvalix.pegasus.data.network.response.SwitchProviderResponse
import com.ralvalix.pegasus.data.network.response.TokenResponse
import com.ralvalix.pegasus.data.network.response.TopUpResponse
import com.ralvalix.pegasus.data.network.response.TrackDriverResponse
import com.ralvalix.pegasus.data.network.response.TrackLinkResponse
import com.ralvalix.pegasus.data.network.response.TransactionHistoryResponse
import com.ralvalix.pegasus.data.network.response.TravelerInfoResponse
import com.ralvalix.pegasus.data.network.response.UnionCheckResponse
import com.ralvalix.pegasus.data.network.response.UpdateExDestinationResponse
import com.ralvalix.pegasus.data.network.response.UpdateLocationResponse
import com.ralvalix.pegasus.data.network.response.UpdateTipResponse
import com.ralvalix.pegasus.data.network.response.UploadICResponse
import com.ralvalix.pegasus.data.network.response.WalletInfoResponse
import com.ralvalix.pegasus.data.source.db.SqlPersistentStore
import com.ralvalix.pegasus.data.source.intef.AppDataSource
import com.mivitra.lib.library.QUpSocket
import com.mivitra.lib.networks.Resource
import com.mivitra.mapprovider.model.Place3rdLocation
import io.socket.client.IO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.HttpException
import retrofit2.Response
import java.net.URISyntaxException
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Held as one instance by the injector; it keeps no mutable state of its own, and the only shared
 * mutable value is the refresh job in the companion object.
 */
@Singleton
class RemoteDataSource @Inject constructor(
    private val appApi: AppApi,
    private val gson: Gson,
    private val socket: QUpSocketImpl,
    private val dbSource: SqlPersistentStore
) : AppDataSource {

    /**
     * No backing field: each read calls dbSource.getServer(), so a base saved to the store takes
     * effect on the very next request without rebuilding this object.
     */
    private val server: String
        get() = dbSource.getServer()

    /**
     * Base for the report endpoints only (ticket list, inbox list, unread count, inbox detail and
     * transaction history); like server, it is read from the store on every access.
     */
    private val serverReport: String
        get() = dbSource.getServerReport()

    /**
     * Paths are joined to a base by plain string concatenation with no separator handling, so each
     * path starts with a slash and a base that ends in one would produce a double slash.
     */
    companion object {
        // region API path
        const val CHECK_FLEET_CODE = "/api/fleet/info"
        const val ADD_CONTACT = "/api/v3/emergency/add_contact"
        const val ADD_PLACE = "/api/v3/favourite/add_place"
        const val CHECK_PHONE_COMPANY = "/api/v3/corporate/check_company_available"
        const val REGISTER_TRAVELER = "/api/v3/corporate/register_traveler"
        const val CHECK_REFERRAL_CODE = "/api/v3/referral/apply_code"
        const val CHECK_UNION = "/api/checkUnionpayCard"
        const val EDIT_PLACE = "/api/v3/favourite/edit_place"
        const val GEO_LOCATIONS = "/api/v2/distance/geoLocations"
        const val GET_ABOUT_SETTING = "/api/v3/about/get_content"
        const val GET_ADD_SERVICES = "/api/v3/setting/get_additional_services"
        const val GET_BANNERS = "/api/v3/setting/get_banner_ads"
        const val GET_BOOK_INFO = "/api/v3/booking/get_info"
        const val GET_CAR_PRICE = "/api/v3/car_type/price_info"
        const val GET_CHANGE_DES_ETA = "/api/v3/eta/eta_fare_with_booking"
        const val GET_CLIENT_SECRET = "/api/v3/payment/get_client_secret"
        const val GET_CONTACTS = "/api/v3/emergency/get_contacts"
        const val GET_CONTENT_SHARE = "/api/setting/socialmedia"
        const val GET_ETA = "/api/v3/eta/eta_fare_multi_cartype"
        const val GET_GROUP_BY_APP = "/api/setting/getPaxGroupByAppName"
        // Ends with a slash because getInboxDetail appends the content id directly to form the
        // final path.
        const val GET_INBOX_DETAIL = "/api/v1/object/InboxContent/"
        const val GET_INBOX_UNREAD = "/api/v1/report/inbox-notification"
        const val GET_LINK_TRACK = "/api/v2/trackURL"
        const val GET_LIST_INBOX = "/api/v1/report/get-inbox-app"
        const val GET_LIST_TICKET = "/api/v1/report/list-tickets-by-passenger-and-status"
        const val GET_OUT_STANDING_RECEIPT = "/api/v3/payment/get_outstanding_ticket"
        const val GET_PLACES = "/api/v3/favourite/get_places"
        const val GET_TICKET_FROM_SERVER = "/api/v3/payment/get_ticket"
        const val GET_TOKEN = "/oauth/app/token"
        const val GET_TRANSACTION_HISTORY = "/api/v1/report/pax-transaction-history"
        const val GET_TRAVELER_INFO = "/api/v3/corporate/traveler"
        const val GET_VALUE_DEFAULT = "/api/setting/default_value_topup"
        const val GET_WALLET_INFO = "/api/v3/get_pax_wallet"
        const val LOG_CONFIG = "/api/log_level"
        const val MESSAGE_HISTORY = "/api/v3/logchat"
        const val PAX_TOP_UP = "/api/v3/topup_pax_wallet"
        const val PAY_OUT_STANDING_RECEIPT = "/api/v3/payment/pay_outstanding"
        const val RATING = "/api/v3/rating"
        const val REMOVE_CONTACT = "/api/v3/emergency/remove_contact"
        const val REMOVE_PLACE = "/api/v3/favourite/remove_place"
        const val REMOVE_TRAVELER = "/api/v3/corporate/remove_traveler"
        const val SEND_SMS = "/api/v3/emergency/send_sms"
        const val SKIP_RATE = "/api/rating/skip-remind"
        const val UPDATE_CONTACT = "/api/v3/emergency/update_contact"
        const val UPDATE_INSTRUCTIONS_IMAGE = "/api/v3/super-helper/upload"
        const val UPDATE_TIP = "/api/v3/booking/update_tip"
        const val UPDATE_TIPS = "/api/v3/user/update_tips"
        const val UPDATE_NATIONAL_IC_IMAGE = "/api/v3/user/upload_document"
        const val UPLOAD_IMAGE_CHAT = "/api/v3/chat/upload"
        // endregion

        private var refreshTokenJob: Job? = null
    }

    /**
     * Attempts to get at API result [block] once. If it fails, refresh user token and retry.
     * If it fails a second time, throws an error.
     */
    private suspend fun <T> retryIO(
        block: suspend () -> T
    ): T {
        // First attempt. A failure is sorted by type. An HttpException whose parsed error field is
        // "invalid_request" gets one retry, and any other parsed HTTP error is thrown at once.
        // Non-HTTP throwables, such as network errors or coroutine cancellation, are rethrown
        // unchanged, so cancellation still propagates to the caller.
        return try {
            block()
        } catch (throwable: Throwable) {
            when (throwable) {
                is HttpException -> {
                    // APIErrorResponse.create turns the HTTP failure into a throwable error. Its
                    // error field can be checked only when the result is an APIErrorResponse;
                    // otherwise it is thrown as returned.
                    val error = APIErrorResponse.create(throwable)
                    when (error) {
                        is APIErrorResponse -> {
                            // Only this error value leads to a token refresh; a response whose
                            // error is anything else, or absent, fails straight away without one.
                            if (error.error == "invalid_request") {
                                // refreshToken does not read its argument, and it returns as soon
                                // as the token job is launched or found already running.
                                refreshToken(HashMap())
                                // A fixed wait instead of joining the job: the retry below uses
                                // whatever token the store holds after 2000 ms, whether or not the
                                // refresh has finished.
                                delay(2000)
                                return try {
                                    // Second and last attempt. An HttpException here is converted
                                    // and thrown without another refresh, and any other throwable
                                    // escapes as it is, so a wrapped call runs at most twice.
                                    block()
                                } catch (e: HttpException) {
                                    throw APIErrorResponse.create(e)
                                }
                            } else {
                                throw error
                            }
                        }
                        else -> {
                            throw error
                        }
                    }
                }
                else -> {
                    throw throwable
                }
            }
        }
    }

    /**
     * Starts a background token refresh and returns immediately; callers cannot tell when or
     * whether it succeeds, and the queries argument is never used.
     */
    override fun refreshToken(queries: HashMap<String, Any>) {
        // refreshTokenJob lives in the companion object, so this guard is shared by every instance.
        // While one refresh is still running, further calls return without starting another, and
        // their retries see only what that running refresh has saved by then.
        if (refreshTokenJob == null || refreshTokenJob?.isActive == false) {
            // A new CoroutineScope on the IO dispatcher is created for each refresh and is not
            // tied to any lifecycle; keeping the returned Job is what lets the guard above see
            // that a refresh is still running.
            refreshTokenJob = CoroutineScope(Dispatchers.IO).launch {
                try {
                    // getToken builds its request from the user and client info already in the
                    // store, so a refresh with no stored user sends only the grant type.
                    val tokenResponse = getToken(HashMap())
                    // A fresh Gson, not the injected one, serializes the whole TokenResponse, and
                    // the store keeps that JSON string as the token.
                    val tokenString = Gson().toJson(tokenResponse)
                    dbSource.saveToken(tokenString)
                } catch (e: Throwable) {
                    // A failed token refresh is ignored
                }
            }
        }
    }

    /**
     * Asks the socket for the promo list with an empty payload and parses the reply into
     * ListPromoResponse.
     */
    override fun listPromoCodeAsync(): Deferred<ListPromoResponse> {
        return socket.emitAsync("listPromos", JSONObject(), ListPromoResponse::class.java)
    }

    override fun getListCardAsync(queries: JSONObject): Deferred<ListCardResponse> {
        return socket.emitAsync("getListCard", queries, ListCardResponse::class.java)
    }

    /**
     * The reply is parsed to a plain Boolean rather than a response model.
     */
    override fun getZipCodeSetting(): Deferred<Boolean> {
        return socket.emitAsync("isShowZipCode", JSONObject(), Boolean::class.java)
    }

    /**
     * Cache first: a stored record for this fleet code and server is returned without a network
     * call. The key pairs code and server, so the same code on another server is fetched again.
     * The queries map is built before the cache check and goes unused on a hit.
     */
    override suspend fun checkFleetCode(server: String, fleetCode: String): Resource<FleetResponse> {
        val queries = HashMap<String, Any>()
        queries["fleetId"] = fleetCode

        val fleetModel = dbSource.getFleetResponse(fleetCode, server)
        if (fleetModel != null) {
            return Resource.success(fleetModel)
        }

        // Uses the server argument instead of the stored base; inside run, this is the API
        // response.
        return appApi.checkFleetCode("$server$CHECK_FLEET_CODE", queries).run {
            // Only returnCode 200 writes to the store. For any other code nothing is saved, and
            // the read below repeats the lookup that just missed, so success wraps whatever the
            // store returns.
            if (this.returnCode == 200) {
                // Only the country code, terms and policy, and active flag are kept, so callers
                // receive the stored record rather than the raw response.
                dbSource.addFleetResponse(fleetCode, this.countryCode, this.termAndPolicy, this.isActive, server)
            }

            Resource.success(dbSource.getFleetResponse(fleetCode, server))
        }
    }

    /**
     * Fire-and-forget: registration runs in a new IO-dispatcher scope, and the outcome reaches the
     * caller only through the listener, which may be null.
     */
    override fun login(queries: JSONObject, listener: SignInResponse.Listener?) {
        CoroutineScope(Dispatchers.IO).launch {
            socket.register(queries, listener)
        }
    }

    @Throws(URISyntaxException::class)
    override fun connect(server: String)  {
        // Returns early while already connected, so repeated calls keep the existing session
        // instead of opening another.
        if (socket.connected()) {
            return
        }

        // With multiplex off, the socket.io client creates its own Manager for this connection;
        // the query string tags the handshake as the android-pax platform.
        val options = IO.Options().apply {
            multiplex = false
            forceNew = false
            timeout = -1L
            query = "platform=android-pax"
        }

        socket.connect(server, gson, options)
    }

    override fun logoutAsync(queries: JSONObject): Deferred<Any> {
        return socket.emitAsync("logout", queries, Any::class.java)
    }

    override fun disconnect() {
        socket.disconnect()
    }

    /**
     * Both states come from the socket. connecting is true only while the status is CONNECTING, so
     * both flags can be false at the same time.
     */
    override val connected: Boolean
        get() = socket.connected()

    override val connecting: Boolean
        get() = socket.status == QUpSocket.Status.CONNECTING

    override fun getUserInfo(queries: JSONObject): Deferred<UserInfo> {
        return socket.emitAsync("getUserInfo", queries, UserInfo::class.java)
    }

    /**
     * Uses emitWOEAsync rather than emitAsync, as do the subscription, tracking, live-location and
     * rating-reminder events below.
     */
    override fun requestVehicleNearAsync(queries: JSONObject): Deferred<ListVehicleResponse> {
        return socket.emitWOEAsync("re", queries, ListVehicleResponse::class.java)
    }

    /**
     * One of exactly two calls that use emitWOOAsync; the other is cancelBook.
     */
    override fun getMapToken(queries: JSONObject): Deferred<Any> {
        return socket.emitWOOAsync("getTokenMapProvider", queries, Any::class.java)
    }

    /**
     * Report data comes from serverReport, not server; retryIO gives this call one refresh and
     * retry on a rejected token.
     */
    override suspend fun getListReceipt(queries: HashMap<String, Any>): ListReceiptResponse {
        return retryIO {
            appApi.getListTicket(
                "$serverReport$GET_LIST_TICKET",
                queries
            )
        }
    }

    override suspend fun getListInbox(queries: HashMap<String, Any>): InboxResponse {
        return retryIO {
            appApi.getListInbox(
                "$serverReport$GET_LIST_INBOX",
                queries
            )
        }
    }

    override fun readInbox(queries: JSONObject): Deferred<Any> {
        return socket.emitWOEAsync("readInbox", queries, Any::class.java)
    }

    override fun deleteInbox(queries: JSONObject): Deferred<Any> {
        return socket.emitAsync("deleteListInbox", queries, Any::class.java)
    }

    /**
     * Not wrapped in retryIO, so an HTTP error here reaches the caller at once with no token
     * refresh; the platform argument is fixed to android.
     */
    override suspend fun getContentShare(fleetID: String): ReferResponse {
        return appApi.getContentShare("$server$GET_CONTENT_SHARE", fleetID, "android")
    }

    override suspend fun getLinkTrack(fleetID: String): TrackLinkResponse {
        return appApi.getLinkTrack("$server$GET_LINK_TRACK", fleetID)
    }

    /**
     * Takes no request parameters; it is retried once after a token refresh on invalid_request.
     */
    override suspend fun getTravelerInfo(): TravelerInfoResponse {
        return retryIO {
            appApi.getTravelerInfo("$server$GET_TRAVELER_INFO")
        }
    }

    override fun addPromoCode(queries: JSONObject): Deferred<PromoResponse> {
        return socket.emitAsync("checkPromotion", queries, PromoResponse::class.java)
    }

    override fun checkPromoCode(queries: JSONObject): Deferred<PromoResponse> {
        return socket.emitAsync("checkPromotionCode", queries, PromoResponse::class.java)
    }

    /**
     * Subscribe and unsubscribe share the emit helper and reply type and differ only in the event
     * name.
     */
    override fun callSubscribe(queries: JSONObject): Deferred<Any> {
        return socket.emitWOEAsync("subscribe", queries, Any::class.java)
    }

    override fun callUnSubscribe(queries: JSONObject): Deferred<Any> {
        return socket.emitWOEAsync("unSubscribe", queries, Any::class.java)
    }

    /**
     * A plain REST call without retry; the caller's map is sent as it is.
     */
    override suspend fun geoLocations(queries: HashMap<String, Any>): FlatRateResponse {
        return appApi.geolocations("$server$GEO_LOCATIONS", queries)
    }

    /**
     * Builds the search payload from the typed text and the place type. A JSONException from put
     * is printed and swallowed, so the event is still sent, possibly with fewer fields.
     */
    override fun callSocket3rdAsync(sequence: CharSequence, placeType: String): Deferred<MutableList<Place3rdLocation>> {
        val obj = JSONObject().apply {
            try {
                put("str", sequence)
                put("placeType", placeType)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        // An anonymous TypeToken keeps the generic element type that a class literal would lose;
        // Gson materialises a List interface as an ArrayList, which fits the MutableList return
        // type.
        val type = object : TypeToken<List<Place3rdLocation>>() {
        }.type
        return socket.emitAsync("search3rdLocation", obj, type)
    }

    /**
     * Writes into the given map rather than a copy, so every field below lands in the caller's
     * map; refreshToken passes a fresh one each time.
     */
    private suspend fun getToken(queries: HashMap<String, Any>): TokenResponse {
        queries["grant_type"] = "device_token"
        val userInfo = dbSource.getUserInfo()

        // With no stored user, only grant_type is sent. With a user, phone is added as a nested
        // number and country map when phoneFormat exists. device_token falls back to an empty
        // string when imei is null. ServiceUtils.getAuthorization receives the client info, the
        // fleet id and the same map.
        userInfo?.let { user ->
            user.phoneFormat?.let { phone ->
                val value = HashMap<String, Any>()
                value["number"] = phone.number
                value["country"] = phone.country
                queries["phone"] = value
            }

            queries["device_token"] = user.imei ?: ""

            val clientInfoModel = dbSource.getClientInfo()

            ServiceUtils.getAuthorization(clientInfoModel, user.fleetId, queries)
        }

        // Called directly instead of through retryIO, whose invalid_request path calls
        // refreshToken and would otherwise start a refresh from inside a refresh.
        return appApi.getToken("$server$GET_TOKEN", queries)
    }

    override fun sendMailReceipt(queries: JSONObject): Deferred<SendEmailResponse> {
        return socket.emitAsync("sendMailApp", queries, SendEmailResponse::class.java)
    }

    /**
     * The request goes to the company-availability endpoint and is not retried.
     */
    override suspend fun addCompanyID(queries: HashMap<String, Any>): CompanyResponse {
        return appApi.checkPhoneCompany("$server$CHECK_PHONE_COMPANY", queries)
    }

    override suspend fun registerTraveler(queries: HashMap<String, Any>): TravelerInfoResponse {
        return retryIO {
            appApi.registerTraveler("$server$REGISTER_TRAVELER", queries)
        }
    }

    /**
     * With a Response return type, Retrofit reports HTTP error statuses inside the Response
     * instead of throwing HttpException. retryIO therefore starts no token refresh for this call,
     * and the caller reads the status itself.
     */
    override suspend fun removeCorporateInfo(queries: HashMap<String, Any>): Response<Void> {
        return retryIO {
            appApi.removeTraveler("$server$REMOVE_TRAVELER", queries)
        }
    }

    override fun deleteCard(queries: JSONObject): Deferred<DeleteCardResponse> {
        return socket.emitAsync("deleteListCreditToken", queries, DeleteCardResponse::class.java)
    }

    override fun setDefaultCard(queries: JSONObject): Deferred<Any> {
        return socket.emitWOEAsync("setCardDefault", queries, Any::class.java)
    }

    override fun createCreditCard(queries: JSONObject): Deferred<AddCardResponse> {
        return socket.emitAsync("createCreditToken", queries, AddCardResponse::class.java)
    }

    override fun updateCreditCard(queries: JSONObject): Deferred<AddCardResponse> {
        return socket.emitAsync("updateCreditToken", queries, AddCardResponse::class.java)
    }

    /**
     * Sent once, without a token-refresh retry.
     */
    override suspend fun checkUnion(queries: HashMap<String, Any>): UnionCheckResponse {
        return appApi.checkUnion("$server$CHECK_UNION", queries)
    }

    /**
     * The price data comes back as an untyped JsonElement, and its structure is parsed by the
     * caller.
     */
    override suspend fun getCarPrice(queries: HashMap<String, Any>): JsonElement {
        return retryIO {
            appApi.getCarPrice("$server$GET_CAR_PRICE", queries)
        }
    }

    override fun updateProfile(queries: JSONObject): Deferred<EditProfileResponse> {
        return socket.emitAsync("editProfile", queries, EditProfileResponse::class.java)
    }

    /**
     * A booking request over the socket; the reply is parsed into RequestBookResponse.
     */
    override fun makeBookAsync(queries: JSONObject): Deferred<RequestBookResponse> {
        return socket.emitAsync("rq", queries, RequestBookResponse::class.java)
    }

    override suspend fun getETA(queries: HashMap<String, Any>): BookETAResponse {
        return retryIO {
            appApi.getETA("$server$GET_ETA", queries)
        }
    }

    override fun getAllBooking(queries: JSONObject): Deferred<ListBookResponse> {
        return socket.emitAsync("getLB", queries, ListBookResponse::class.java)
    }

    override fun getCancelAmount(queries: JSONObject): Deferred<CancelAmountResponse> {
        return socket.emitAsync("getCancelAmount", queries, CancelAmountResponse::class.java)
    }

    /**
     * Uses emitWOOAsync with an Any reply, so no field of the reply is parsed into a model here.
     */
    override fun cancelBook(queries: JSONObject): Deferred<Any> {
        return socket.emitWOOAsync("cancel", queries, Any::class.java)
    }

    override suspend fun getAddServices(queries: HashMap<String, Any>): ArrayList<AddServiceModel> {
        return retryIO {
            appApi.getAddServices("$server$GET_ADD_SERVICES", queries)
        }
    }

    override fun getTrackDriver(queries: JSONObject): Deferred<TrackDriverResponse> {
        return socket.emitWOEAsync("getTrackingDrv", queries, TrackDriverResponse::class.java)
    }

    override suspend fun getChangeDesETA(queries: HashMap<String, Any>): ETAResponse {
        return retryIO {
            appApi.getChangeDesETA("$server$GET_CHANGE_DES_ETA", queries)
        }
    }

    /**
     * Main and extra destination updates share UpdateExDestinationResponse and differ only in the
     * event name.
     */
    override fun updateDestinationAsync(queries: JSONObject): Deferred<UpdateExDestinationResponse> {
        return socket.emitAsync("updateDestinationPsg", queries, UpdateExDestinationResponse::class.java)
    }

    override fun updateExtraDestinationAsync(queries: JSONObject): Deferred<UpdateExDestinationResponse> {
        return socket.emitAsync("updateExtraDestinationPsg", queries, UpdateExDestinationResponse::class.java)
    }

    override fun getFleetInfo(queries: JSONObject): Deferred<FleetInfoResponse> {
        return socket.emitWOEAsync("getFleetInfo", queries, FleetInfoResponse::class.java)
    }

    override fun updateNote(queries: JSONObject): Deferred<EditNoteResponse> {
        return socket.emitAsync("editNoteBooking", queries, EditNoteResponse::class.java)
    }

    override suspend fun rating(queries: HashMap<String, Any>): RatingResponse {
        return retryIO {
            appApi.rating("$server$RATING", queries)
        }
    }

    override fun sos(queries: JSONObject): Deferred<Any> {
        return socket.emitAsync("sos", queries, Any::class.java)
    }

    override fun getSOSNumberAsync(queries: JSONObject): Deferred<SOSNumberResponse> {
        return socket.emitAsync("getSOSPhoneNumber", queries, SOSNumberResponse::class.java)
    }

    override suspend fun getTicketDetailFromServer(queries: HashMap<String, Any>): GetTicketResponse {
        return retryIO {
            appApi.getTicketFromServer("$server$GET_TICKET_FROM_SERVER", queries)
        }
    }

    /**
     * Turns the socket reply into a REST-shaped result. A new IO-scoped coroutine awaits the
     * reply, drops its content and completes with Response.success(null). If the reply Deferred
     * fails, await rethrows and the returned Deferred fails with the same error.
     */
    override fun emitChangePaymentMethod(queries: JSONObject): Deferred<Response<Void>> {
        val reply = socket.emitAsync<Any>("change_payment_method", queries, Any::class.java)
        return CoroutineScope(Dispatchers.IO).async { reply.await().let { Response.success<Void>(null) } }
    }

    override suspend fun getAboutSetting(queries: HashMap<String, Any>): AboutSettingResponse {
        return retryIO {
            appApi.getAboutSetting("$server$GET_ABOUT_SETTING", queries)
        }
    }

    override suspend fun getInboxUnRead(queries: HashMap<String, Any>): InboxUnReadResponse {
        return retryIO {
            appApi.getInboxUnRead(
                "$serverReport$GET_INBOX_UNREAD",
                queries
            )
        }
    }

    override fun getDriverInfo(queries: JSONObject): Deferred<DriverInfoResponse> {
        return socket.emitAsync("drvInfo", queries, DriverInfoResponse::class.java)
    }

    /**
     * The content id is appended after the path's trailing slash without encoding; for example, id
     * "42" gives the report base followed by "/api/v1/object/InboxContent/42".
     */
    override suspend fun getInboxDetail(contentId: String): InboxDetailResponse {
        return retryIO {
            appApi.getInboxDetail("$serverReport$GET_INBOX_DETAIL$contentId")
        }
    }

    /**
     * Chat messages go through socket.sendMessage instead of the emit helpers, and the reply is
     * parsed into Message.
     */
    override fun sendMessage(queries: JSONObject): Deferred<Message> {
        return socket.sendMessage("chat", queries, Message::class.java)
    }

    override suspend fun checkReferralCode(queries: HashMap<String, Any>): ReferralHistoryResponse {
        return retryIO {
            appApi.checkReferralCode(
                "$server$CHECK_REFERRAL_CODE",
                queries
            )
        }
    }

    override fun updateShareLocationToServer(queries: JSONObject): Deferred<UpdateLocationResponse> {
        return socket.emitAsync("updateShareLocation", queries, UpdateLocationResponse::class.java)
    }

    /**
     * Sent with emitWOEAsync and an Any reply, as sendFirstLocation is.
     */
    override fun shareLiveLocation(queries: JSONObject): Deferred<Any> {
        return socket.emitWOEAsync("f4", queries, Any::class.java)
    }

    /**
     * Contacts are fetched with no parameters; add, update and remove below all return an untyped
     * Any, and each gets one token-refresh retry.
     */
    override suspend fun getContacts(): EmergencyContactResponse {
        return retryIO {
            appApi.getContacts("$server$GET_CONTACTS")
        }
    }

    override suspend fun addContact(queries: HashMap<String, Any>): Any {
        return retryIO {
            appApi.addContact(
                "$server$ADD_CONTACT",
                queries
            )
        }
    }

    override suspend fun updateContact(queries: HashMap<String, Any>): Any {
        return retryIO {
            appApi.updateContact(
                "$server$UPDATE_CONTACT",
                queries
            )
        }
    }

    override suspend fun removeContact(queries: HashMap<String, Any>): Any {
        return retryIO {
            appApi.removeContact(
                "$server$REMOVE_CONTACT",
                queries
            )
        }
    }

    /**
     * One of two tip calls: this one posts to UPDATE_TIPS and returns Any, while
     * updateTipBookRemote posts to UPDATE_TIP and returns UpdateTipResponse.
     */
    override suspend fun updateTipToServer(queries: HashMap<String, Any>): Any {
        return retryIO {
            appApi.updateTipToServer("$server$UPDATE_TIPS", queries)
        }
    }

    override suspend fun sendSms(queries: HashMap<String, Any>): Any {
        return retryIO {
            appApi.sendSms("$server$SEND_SMS", queries)
        }
    }

    override suspend fun updateTipBookRemote(queries: HashMap<String, Any>): UpdateTipResponse {
        return retryIO {
            appApi.updateTip("$server$UPDATE_TIP", queries)
        }
    }

    /**
     * Map values may be null here, unlike most REST calls in this class; payOutStandingReceipt
     * takes the same nullable map.
     */
    override suspend fun getPlaces(queries: HashMap<String, Any?>): FavouritePlacesResponse {
        return retryIO {
            appApi.getListAddress("$server$GET_PLACES", queries)
        }
    }

    override suspend fun addPlace(queries: HashMap<String, Any>): AddPlaceResponse {
        return retryIO {
            appApi.addPlace("$server$ADD_PLACE", queries)
        }
    }

    override suspend fun editPlace(queries: HashMap<String, Any>): AddPlaceResponse {
        return retryIO {
            appApi.editPlace("$server$EDIT_PLACE", queries)
        }
    }

    override suspend fun removePlace(queries: HashMap<String, Any>): Any {
        return retryIO {
            appApi.removePlace(
                "$server$REMOVE_PLACE",
                queries
            )
        }
    }

    /**
     * Looks up the log level by fleet id and is sent without retry.
     */
    override suspend fun logConfig(fleetId: String): LogConfigResponse {
        return appApi.logConfig("$server$LOG_CONFIG", fleetId)
    }

    /**
     * The app name and platform values are fixed, so no caller input is involved; there is no
     * retry.
     */
    override suspend fun getGroupByApp(): List<AvisFleetModel> {
        return appApi.getGroupByAppId(
            "$server$GET_GROUP_BY_APP",
            "apptaxi_p",
            "android"
        )
    }

    override fun switchProvider(queries: JSONObject): Deferred<SwitchProviderResponse> {
        return socket.emitAsync("switchProvider", queries, SwitchProviderResponse::class.java)
    }

    /**
     * A multipart upload sent once with no retryIO wrapper, so any HTTP error goes straight to the
     * caller.
     */
    override suspend fun updateNationalICImage(
        part: MultipartBody.Part,
        requestBody: RequestBody
    ): UploadICResponse {
        return appApi.uploadICImage(
            "$server$UPDATE_NATIONAL_IC_IMAGE",
            part,
            requestBody
        )
    }

    /**
     * Served from serverReport like the other report endpoints, with one retry after a rejected
     * token.
     */
    override suspend fun getTransactionHistory(queries: HashMap<String, Any>): TransactionHistoryResponse {
        return retryIO {
            appApi.getTransactionHistory(
                "$serverReport$GET_TRANSACTION_HISTORY",
                queries
            )
        }
    }

    override suspend fun topup(queries: HashMap<String, Any>): TopUpResponse {
        return retryIO {
            appApi.topup(
                "$server$PAX_TOP_UP",
                queries
            )
        }
    }

    override suspend fun getWalletInfo(queries: HashMap<String, Any>): WalletInfoResponse {
        return retryIO {
            appApi.getWalletInfo(
                "$server$GET_WALLET_INFO",
                queries
            )
        }
    }

    override fun getAirportSchedules(queries: JSONObject): Deferred<AirportInfo> {
        return socket.emitAsync("airlineFlightSchedules", queries, AirportInfo::class.java)
    }

    override suspend fun getBanners(): List<Banner> {
        return retryIO {
            appApi.getBanner("$server$GET_BANNERS")
        }
    }

    override suspend fun getClientSecret(queries: HashMap<String, Any>): ClientSecretResponse {
        return retryIO {
            appApi.getClientSecret(
                "$server$GET_CLIENT_SECRET",
                queries
            )
        }
    }

    /**
     * Reads booking info from GET_BOOK_INFO, with one retry on a rejected token.
     */
    override suspend fun checkBookStatus(queries: HashMap<String, Any>): BookDetailResponse {
        return retryIO {
            appApi.getBook(
                "$server$GET_BOOK_INFO",
                queries
            )
        }
    }

    override suspend fun getValueDefault(fleetID: String): ListValueDefaultResponse {
        return retryIO {
            appApi.getValueDefault("$server$GET_VALUE_DEFAULT", fleetID)
        }
    }

    override suspend fun getListOutStandingReceipt(queries: HashMap<String, Any>): OutStandingResponse {
        return retryIO {
            appApi.getOutStandingReceipt("$server$GET_OUT_STANDING_RECEIPT", queries)
        }
    }

    override suspend fun payOutStandingReceipt(queries: HashMap<String, Any?>): PayOutStandingResponse {
        return retryIO {
            appApi.payOutStandingReceipt("$server$PAY_OUT_STANDING_RECEIPT", queries)
        }
    }

    override fun sendFirstLocation(queries: JSONObject): Deferred<Any> {
        return socket.emitWOEAsync("f5", queries, Any::class.java)
    }

    /**
     * Chat history for one booking, passed to AppApi as a single bookId argument.
     */
    override suspend fun loadMessage(bookId: String): List<Message> {
        return retryIO {
            appApi.loadMessage("$server$MESSAGE_HISTORY", bookId)
        }
    }

    /**
     * Sends an empty payload and parses the reply into ListForceRatingResponse.
     */
    override fun getListForceRatingAsync(): Deferred<ListForceRatingResponse> {
        return socket.emitWOEAsync("remindRatingBooking", JSONObject(), ListForceRatingResponse::class.java)
    }

    /**
     * Also returns a raw Response, so, as with removeCorporateInfo, HTTP error statuses arrive in
     * the Response rather than triggering a refresh.
     */
    override suspend fun skipRate(queries: HashMap<String, Any>): Response<Void> {
        return retryIO {
            appApi.skipRate("$server$SKIP_RATE", queries)
        }
    }

    /**
     * Returns an untyped Any and is not retried, unlike uploadImageChat below.
     */
    override suspend fun updateInstructionsImage(
        part: MultipartBody.Part,
        requestBody: RequestBody
    ): Any {
        return appApi.uploadInstructionImage(
            "$server$UPDATE_INSTRUCTIONS_IMAGE",
            part,
            requestBody
        )
    }

    /**
     * Wrapped in retryIO, so after a rejected token the same part and description objects go into
     * a second request. AppApi takes the description before the part, the reverse of this method's
     * parameter order.
     */
    override suspend fun uploadImageChat(
        part: MultipartBody.Part,
        description: RequestBody
    ): List<String> {
        return retryIO {
            appApi.uploadImageChat("$server$UPLOAD_IMAGE_CHAT", description, part)
        }
    }
}
