/*
 * Defines what the app's data layer must provide for talking to its backend: opening and closing a
 * connection to a server address, then sending and fetching user, booking, chat, payment, wallet,
 * inbox, traveler and fleet data. Most members use one of two call styles, and callers must handle
 * each differently. Plain functions take a JSONObject and return a Deferred that the caller
 * awaits. Suspend functions take a HashMap or plain strings and return the result directly inside
 * a coroutine. A few members return nothing or report through a listener.
 */
package com.ralvalix.pegasus.data.source.intef

import com.google.gson.JsonElement
import com.ralvalix.pegasus.data.model.AddServiceModel
import com.ralvalix.pegasus.data.model.AirportInfo
import com.ralvalix.pegasus.data.model.AvisFleetModel
import com.ralvalix.pegasus.data.model.Banner
import com.ralvalix.pegasus.data.model.EmergencyContactResponse
import com.ralvalix.pegasus.data.model.ReferralHistoryResponse
import com.ralvalix.pegasus.data.model.SOSNumberResponse
import com.ralvalix.pegasus.data.model.book.Message
import com.ralvalix.pegasus.data.model.user.UserInfo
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
import com.mivitra.lib.networks.Resource
import com.mivitra.mapprovider.model.Place3rdLocation

import java.net.URISyntaxException
import java.util.ArrayList
import java.util.HashMap

import kotlinx.coroutines.Deferred

import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.json.JSONObject

import retrofit2.Response

/**
 * Callers depend only on these signatures, so changing a return or parameter type here forces
 * every implementation and every caller to change with it.
 */
interface AppDataSource {
    // socket
    @Throws(URISyntaxException::class)
    fun connect(server: String)
    /**
     * Pairs with connect, whose server string is declared to throw URISyntaxException, so a
     * malformed address can fail before any connection is attempted.
     */
    fun disconnect()
    /**
     * Read-only in the interface; only an implementation can change it.
     */
    val connected: Boolean
    /**
     * A separate flag from connected, so a connection that has started but not finished can be
     * told apart from having no connection.
     */
    val connecting: Boolean
    /**
     * Returns Response<Void>, so the caller can read only the HTTP status and headers; there is no
     * body to parse.
     */
    fun emitChangePaymentMethod(queries: JSONObject): Deferred<Response<Void>>

    // login, sign in.....
    fun getUserInfo(queries: JSONObject): Deferred<UserInfo>
    /**
     * Returns Unit rather than a Deferred, so the caller cannot await the refresh or see its
     * outcome from this call.
     */
    fun refreshToken(queries: HashMap<String, Any>)
    /**
     * Delivers its result through the listener, not a return value, so passing null leaves the
     * caller with no way to see the sign-in result.
     */
    @Throws(URISyntaxException::class)
    fun login(queries: JSONObject, listener: SignInResponse.Listener?)
    /**
     * Takes the server explicitly and wraps its answer in the library's Resource type, so callers
     * unpack that wrapper instead of receiving a FleetResponse directly.
     */
    suspend fun checkFleetCode(server: String, fleetCode: String): Resource<FleetResponse>
    fun getSOSNumberAsync(queries: JSONObject): Deferred<SOSNumberResponse>
    /**
     * Deferred<Any> gives the caller completion only; any use of the result needs a cast.
     */
    fun logoutAsync(queries: JSONObject): Deferred<Any>

    // 3rd location
    fun callSocket3rdAsync(sequence: CharSequence, placeType: String): Deferred<List<Place3rdLocation>>
    /**
     * Returns a model type from the data model package rather than a network response wrapper,
     * unlike most calls here.
     */
    fun getAirportSchedules(queries: JSONObject): Deferred<AirportInfo>


    // book
    fun callSubscribe(queries: JSONObject): Deferred<Any>
    /**
     * Like callSubscribe, typed Deferred<Any>, so awaiting it yields nothing typed to inspect.
     */
    fun callUnSubscribe(queries: JSONObject): Deferred<Any>
    fun getTrackDriver(queries: JSONObject): Deferred<TrackDriverResponse>
    /**
     * Takes no query, so any user or fleet context the request needs must come from the
     * implementation itself.
     */
    fun listPromoCodeAsync(): Deferred<ListPromoResponse>
    fun sos(queries: JSONObject): Deferred<Any>
    fun sendFirstLocation(queries: JSONObject): Deferred<Any>
    fun switchProvider(queries: JSONObject): Deferred<SwitchProviderResponse>
    fun cancelBook(queries: JSONObject): Deferred<Any>
    fun getCancelAmount(queries: JSONObject): Deferred<CancelAmountResponse>
    /**
     * Carries the booking request in a JSONObject and returns a typed RequestBookResponse, which
     * callers read after awaiting.
     */
    fun makeBookAsync(queries: JSONObject): Deferred<RequestBookResponse>
    fun requestVehicleNearAsync(queries: JSONObject): Deferred<ListVehicleResponse>
    /**
     * Has the same signature as addPromoCode further down, so the two can only be told apart by
     * name and by how each implementation treats them.
     */
    fun checkPromoCode(queries: JSONObject): Deferred<PromoResponse>

    // chat
    fun sendMessage(queries: JSONObject): Deferred<Message>
    /**
     * Returns Deferred<Any>, while the companion update on the next line returns a typed
     * UpdateLocationResponse.
     */
    fun shareLiveLocation(queries: JSONObject): Deferred<Any>
    fun updateShareLocationToServer(queries: JSONObject): Deferred<UpdateLocationResponse>

    // payment
    suspend fun payOutStandingReceipt(queries: HashMap<String, Any?>): PayOutStandingResponse
    fun getListCardAsync(queries: JSONObject): Deferred<ListCardResponse>
    fun sendMailReceipt(queries: JSONObject): Deferred<SendEmailResponse>
    /**
     * Takes no arguments and returns a plain list, so an empty list is a valid result that callers
     * must handle.
     */
    suspend fun getGroupByApp(): List<AvisFleetModel>
    /**
     * Returns Response<Void>, so success must be judged from the response status, as with
     * skipRate.
     */
    suspend fun removeCorporateInfo(queries: HashMap<String, Any>): Response<Void>
    suspend fun getListOutStandingReceipt(queries: HashMap<String, Any>): OutStandingResponse
    suspend fun getListReceipt(queries: HashMap<String, Any>): ListReceiptResponse
    suspend fun getClientSecret(queries: HashMap<String, Any>): ClientSecretResponse
    fun addPromoCode(queries: JSONObject): Deferred<PromoResponse>
    fun getListForceRatingAsync(): Deferred<ListForceRatingResponse>

    //other
    suspend fun checkUnion(queries: HashMap<String, Any>): UnionCheckResponse
    suspend fun geoLocations(queries: HashMap<String, Any>): FlatRateResponse
    suspend fun getListInbox(queries: HashMap<String, Any>): InboxResponse
    suspend fun getBanners(): List<Banner>
    suspend fun rating(queries: HashMap<String, Any>): RatingResponse
    suspend fun skipRate(queries: HashMap<String, Any>): Response<Void>
    suspend fun checkBookStatus(queries: HashMap<String, Any>): BookDetailResponse
    /**
     * Sends a multipart request: part carries the file and description travels as a separate
     * request body; the reply is a list of strings.
     */
    suspend fun uploadImageChat(part: MultipartBody.Part, description: RequestBody): List<String>
    suspend fun checkReferralCode(queries: HashMap<String, Any>): ReferralHistoryResponse
    suspend fun addContact(queries: HashMap<String, Any>): Any
    suspend fun removeContact(queries: HashMap<String, Any>): Any
    suspend fun updateContact(queries: HashMap<String, Any>): Any
    suspend fun getContacts(): EmergencyContactResponse
    suspend fun getLinkTrack(fleetID: String): TrackLinkResponse
    suspend fun loadMessage(bookId: String): List<Message>
    /**
     * Nullable return, so callers must handle a null result as well as a ticket.
     */
    suspend fun getTicketDetailFromServer(queries: HashMap<String, Any>): GetTicketResponse?
    suspend fun getContentShare(fleetID: String): ReferResponse
    suspend fun getAddServices(queries: HashMap<String, Any>): ArrayList<AddServiceModel>
    suspend fun updateTipBookRemote(queries: HashMap<String, Any>): UpdateTipResponse
    suspend fun updateTipToServer(queries: HashMap<String, Any>): Any
    suspend fun addPlace(queries: HashMap<String, Any>): AddPlaceResponse
    suspend fun editPlace(queries: HashMap<String, Any>): AddPlaceResponse
    suspend fun removePlace(queries: HashMap<String, Any>): Any
    /**
     * Unlike most map-based calls, it accepts null values in the query map, as
     * payOutStandingReceipt does.
     */
    suspend fun getPlaces(queries: HashMap<String, Any?>): FavouritePlacesResponse
    /**
     * Returns a raw JsonElement, so the caller parses the price data itself.
     */
    suspend fun getCarPrice(queries: HashMap<String, Any>): JsonElement

    // inbox
    suspend fun getInboxUnRead(queries: HashMap<String, Any>): InboxUnReadResponse
    /**
     * Inbox reads and deletes use the JSONObject and Deferred style, while fetching unread counts
     * and details uses suspend calls.
     */
    fun readInbox(queries: JSONObject): Deferred<Any>
    fun deleteInbox(queries: JSONObject): Deferred<Any>
    suspend fun getInboxDetail(contentId: String): InboxDetailResponse

    // wallet
    suspend fun getWalletInfo(queries: HashMap<String, Any>): WalletInfoResponse?
    suspend fun topup(queries: HashMap<String, Any>): TopUpResponse
    /**
     * Returns a non-null response, unlike getWalletInfo just above, which may return null.
     */
    suspend fun getTransactionHistory(queries: HashMap<String, Any>): TransactionHistoryResponse
    /**
     * Returns Deferred<Any>, while the create, update and delete card calls below each return a
     * typed response.
     */
    fun setDefaultCard(queries: JSONObject): Deferred<Any>
    fun createCreditCard(queries: JSONObject): Deferred<AddCardResponse>
    fun updateCreditCard(queries: JSONObject): Deferred<AddCardResponse>
    fun deleteCard(queries: JSONObject): Deferred<DeleteCardResponse>

    // traveler
    suspend fun registerTraveler(queries: HashMap<String, Any>): TravelerInfoResponse
    fun updateProfile(queries: JSONObject): Deferred<EditProfileResponse>
    suspend fun getTravelerInfo(): TravelerInfoResponse
    /**
     * A multipart upload like uploadImageChat; the file part and the extra request body are sent
     * together.
     */
    suspend fun updateNationalICImage(
            part: MultipartBody.Part,
            requestBody: RequestBody
    ): UploadICResponse

    fun updateNote(queries: JSONObject): Deferred<EditNoteResponse>
    /**
     * Same multipart shape as updateNationalICImage but typed Any, so the caller gets no typed
     * result.
     */
    suspend fun updateInstructionsImage(
            part: MultipartBody.Part,
            requestBody: RequestBody
    ): Any

    // map
    fun getMapToken(queries: JSONObject): Deferred<Any>

    // log
    suspend fun logConfig(fleetId: String): LogConfigResponse
    /**
     * A suspend call with a map query, sitting next to the log call although it returns a
     * CompanyResponse.
     */
    suspend fun addCompanyID(queries: HashMap<String, Any>): CompanyResponse


    fun getAllBooking(queries: JSONObject): Deferred<ListBookResponse>
    /**
     * Both destination updates return UpdateExDestinationResponse, so callers parse the same shape
     * whichever one they call.
     */
    fun updateDestinationAsync(queries: JSONObject): Deferred<UpdateExDestinationResponse>
    fun updateExtraDestinationAsync(queries: JSONObject): Deferred<UpdateExDestinationResponse>

    fun getFleetInfo(queries: JSONObject): Deferred<FleetInfoResponse>
    fun getDriverInfo(queries: JSONObject): Deferred<DriverInfoResponse>

    /**
     * Keyed by fleet ID alone, like getLinkTrack, getContentShare and logConfig.
     */
    suspend fun getValueDefault(fleetID: String): ListValueDefaultResponse
    suspend fun getAboutSetting(queries: HashMap<String, Any>): AboutSettingResponse
    suspend fun sendSms(queries: HashMap<String, Any>): Any
    /**
     * Takes no arguments and yields a Boolean, which the caller must await.
     */
    fun getZipCodeSetting(): Deferred<Boolean>
    /**
     * Takes the same kind of map as getChangeDesETA below but returns BookETAResponse, while that
     * call returns ETAResponse.
     */
    suspend fun getETA(queries: HashMap<String, Any>): BookETAResponse
    suspend fun getChangeDesETA(queries: HashMap<String, Any>): ETAResponse
}
