/*
 * Declares the Retrofit endpoints the app calls, each as a suspend function whose address is
 * passed at call time through @Url, so the interface fixes no paths. Most calls POST a HashMap
 * that the configured converter serializes as the JSON request body. Several others GET with query
 * parameters, and three upload multipart forms. Suspend calls that return a body type throw on a
 * non-2xx status, whereas the two that return Response<Void> hand the status back for the caller
 * to check.
 */
package com.ralvalix.pegasus.data.network

import com.google.gson.JsonElement
import com.ralvalix.pegasus.data.model.AddServiceModel
import com.ralvalix.pegasus.data.model.AvisFleetModel
import com.ralvalix.pegasus.data.model.Banner
import com.ralvalix.pegasus.data.model.EmergencyContactResponse
import com.ralvalix.pegasus.data.model.ReferralHistoryResponse
import com.ralvalix.pegasus.data.model.book.Message
import com.ralvalix.pegasus.data.network.response.AboutSettingResponse
import com.ralvalix.pegasus.data.network.response.AddPlaceResponse
import com.ralvalix.pegasus.data.network.response.BookDetailResponse
import com.ralvalix.pegasus.data.network.response.BookETAResponse
import com.ralvalix.pegasus.data.network.response.ClientSecretResponse
import com.ralvalix.pegasus.data.network.response.CompanyResponse
import com.ralvalix.pegasus.data.network.response.ETAResponse
import com.ralvalix.pegasus.data.network.response.FavouritePlacesResponse
import com.ralvalix.pegasus.data.network.response.FlatRateResponse
import com.ralvalix.pegasus.data.network.response.FleetResponse
import com.ralvalix.pegasus.data.network.response.GetTicketResponse
import com.ralvalix.pegasus.data.network.response.InboxDetailResponse
import com.ralvalix.pegasus.data.network.response.InboxResponse
import com.ralvalix.pegasus.data.network.response.InboxUnReadResponse
import com.ralvalix.pegasus.data.network.response.ListReceiptResponse
import com.ralvalix.pegasus.data.network.response.ListValueDefaultResponse
import com.ralvalix.pegasus.data.network.response.LogConfigResponse
import com.ralvalix.pegasus.data.network.response.OutStandingResponse
import com.ralvalix.pegasus.data.network.response.PayOutStandingResponse
import com.ralvalix.pegasus.data.network.response.RatingResponse
import com.ralvalix.pegasus.data.network.response.ReferResponse
import com.ralvalix.pegasus.data.network.response.TokenResponse
import com.ralvalix.pegasus.data.network.response.TopUpResponse
import com.ralvalix.pegasus.data.network.response.TrackLinkResponse
import com.ralvalix.pegasus.data.network.response.TransactionHistoryResponse
import com.ralvalix.pegasus.data.network.response.TravelerInfoResponse
import com.ralvalix.pegasus.data.network.response.UnionCheckResponse
import com.ralvalix.pegasus.data.network.response.UpdateTipResponse
import com.ralvalix.pegasus.data.network.response.UploadICResponse
import com.ralvalix.pegasus.data.network.response.WalletInfoResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.Url

interface AppApi {
    @POST
    suspend fun checkFleetCode(@Url url: String, @Body queries: HashMap<String, Any>): FleetResponse

    @POST
    suspend fun checkPhoneCompany(@Url url: String, @Body queries: HashMap<String, Any>): CompanyResponse

    @POST
    suspend fun getToken(@Url url: String, @Body queries: HashMap<String, Any>): TokenResponse

    /**
     * The map values are nullable, so entries may hold null, and how they appear in the JSON body
     * depends on the converter's null handling.
     */
    @POST
    suspend fun getListAddress(@Url url: String, @Body queries: HashMap<String, Any?>): FavouritePlacesResponse

    @POST
    suspend fun addPlace(@Url url: String, @Body queries: HashMap<String, Any>): AddPlaceResponse

    @POST
    suspend fun editPlace(@Url url: String, @Body queries: HashMap<String, Any>): AddPlaceResponse

    /**
     * The Any result carries no declared structure, so a caller that needs fields must cast or
     * inspect what the converter produced.
     */
    @POST
    suspend fun removePlace(@Url url: String, @Body queries: HashMap<String, Any>): Any

    @POST
    suspend fun getAboutSetting(@Url url: String, @Body queries: HashMap<String, Any>): AboutSettingResponse

    @POST
    suspend fun getBook(@Url url: String, @Body queries: HashMap<String, Any>): BookDetailResponse

    @POST
    suspend fun getListTicket(@Url url: String, @Body queries: HashMap<String, Any>): ListReceiptResponse

    @POST
    suspend fun getOutStandingReceipt(@Url url: String, @Body queries: HashMap<String, Any>
    ): OutStandingResponse

    /**
     * Nullable values are allowed here too, under the same converter null handling as
     * getListAddress.
     */
    @POST
    suspend fun payOutStandingReceipt(@Url url: String, @Body queries: HashMap<String, Any?>
    ): PayOutStandingResponse

    @POST
    suspend fun topup(@Url url: String, @Body queries: HashMap<String, Any>
    ): TopUpResponse

    /**
     * Returns the raw Gson tree, so callers read the price fields themselves and a change in
     * response shape shows up only at that point.
     */
    @POST
    suspend fun getCarPrice(@Url url: String, @Body queries: HashMap<String, Any>): JsonElement

    @POST
    suspend fun getAddServices(@Url url: String, @Body queries: HashMap<String, Any>): ArrayList<AddServiceModel>

    @POST
    suspend fun geolocations(@Url url: String, @Body queries: HashMap<String, Any>): FlatRateResponse

    @POST
    suspend fun rating(@Url url: String, @Body queries: HashMap<String, Any>): RatingResponse

    /**
     * Response<Void> does not throw on an error status, so the caller must check isSuccessful, and
     * any body is discarded.
     */
    @POST
    suspend fun skipRate(@Url url: String, @Body queries: HashMap<String, Any>): Response<Void>

    @POST
    suspend fun sendSms(@Url url: String, @Body queries: HashMap<String, Any>): Any

    @POST
    suspend fun removeContact(@Url url: String, @Body queries: HashMap<String, Any>): Any

    @POST
    suspend fun getContacts(@Url url: String): EmergencyContactResponse

    @POST
    suspend fun addContact(@Url url: String, @Body queries: HashMap<String, Any>): Any

    @POST
    suspend fun updateContact(@Url url: String, @Body queries: HashMap<String, Any>): Any

    @POST
    suspend fun getETA(@Url url: String, @Body queries: HashMap<String, Any>): BookETAResponse

    @POST
    suspend fun getChangeDesETA(@Url url: String, @Body queries: HashMap<String, Any>): ETAResponse

    @POST
    suspend fun updateTip(@Url url: String, @Body queries: HashMap<String, Any>): UpdateTipResponse

    @POST
    suspend fun getWalletInfo(@Url url: String, @Body queries: HashMap<String, Any>): WalletInfoResponse

    @POST
    suspend fun updateTipToServer(@Url url: String, @Body queries: HashMap<String, Any>): Any

    @POST
    suspend fun getTransactionHistory(@Url url: String, @Body queries: HashMap<String, Any>): TransactionHistoryResponse

    @POST
    suspend fun checkReferralCode(@Url url: String, @Body queries: HashMap<String, Any>): ReferralHistoryResponse

    @POST
    suspend fun getClientSecret(@Url url: String, @Body queries: HashMap<String, Any>): ClientSecretResponse

    @POST
    suspend fun getInboxUnRead(@Url url: String, @Body queries: HashMap<String, Any>): InboxUnReadResponse

    @POST
    suspend fun getListInbox(@Url url: String, @Body queries: HashMap<String, Any>): InboxResponse

    /**
     * GET with no query parameters, so any message id must already be part of the url passed in.
     */
    @GET
    suspend fun getInboxDetail(@Url url: String): InboxDetailResponse

    @POST
    suspend fun getTicketFromServer(@Url url: String, @Body queries: HashMap<String, Any>): GetTicketResponse

    @POST
    suspend fun checkUnion(@Url url: String, @Body queries: HashMap<String, Any>): UnionCheckResponse

    @GET
    suspend fun getTravelerInfo(@Url url: String): TravelerInfoResponse

    @POST
    suspend fun registerTraveler(@Url url: String, @Body queries: HashMap<String, Any>): TravelerInfoResponse

    /**
     * As with skipRate, failure shows only in the returned Response status and is never thrown.
     */
    @POST
    suspend fun removeTraveler(@Url url: String, @Body queries: HashMap<String, Any>): Response<Void>

    /**
     * bookId is appended as a URL-encoded query parameter, for example ?bookId=42.
     */
    @GET
    suspend fun loadMessage(@Url url: String, @Query("bookId") bookId: String): List<Message>

    /**
     * Posts an empty body and parses the reply as a JSON array of banners.
     */
    @POST
    suspend fun getBanner(@Url url: String): List<Banner>

    @GET
    suspend fun logConfig(@Url url: String, @Query("fleetId") fleetId: String): LogConfigResponse

    @GET
    suspend fun getContentShare(@Url url: String, @Query("fleetId") fleetId: String, @Query("platform") platform: String): ReferResponse

    /**
     * The argument named fleetId is sent as the appName query parameter, not as fleetId.
     */
    @GET
    suspend fun getGroupByAppId(@Url url: String, @Query("appName") fleetId: String, @Query("platform") platform: String): List<AvisFleetModel>

    @GET
    suspend fun getValueDefault(@Url url: String, @Query("fleetId") fleetId: String): ListValueDefaultResponse

    @GET
    suspend fun getLinkTrack(@Url url: String, @Query("fleetId") fleetId: String): TrackLinkResponse

    @Multipart
    @POST()
    suspend fun uploadICImage(@Url url: String, @Part file: MultipartBody.Part, @Part("name") requestBody: RequestBody): UploadICResponse

    /**
     * Sends bookId as a text part before the file part and parses the reply as a JSON array of
     * strings.
     */
    @Multipart
    @POST()
    suspend fun uploadImageChat(@Url url: String, @Part("bookId") requestBody: RequestBody, @Part file: MultipartBody.Part): List<String>

    /**
     * Same part layout as uploadICImage, with the file part first and "name" second, but the reply
     * has no declared type.
     */
    @Multipart
    @POST()
    suspend fun uploadInstructionImage(@Url url: String, @Part files: MultipartBody.Part, @Part("name") requestBody: RequestBody): Any
}
