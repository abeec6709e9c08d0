/*
 * Acts as the one object the rest of the app injects to reach both locally persisted state and the
 * server. Every method except login hands its arguments unchanged to exactly one of two injected
 * sources and returns whatever that source returns. Settings, user, card, book, message and
 * receipt data go through the SQL-backed local store as plain blocking calls. Network work goes
 * through the remote source and comes back as a Deferred to await, a suspend result, or a retrofit
 * Response<Void> whose status carries the outcome. Nothing is cached or merged here, so a server
 * result reaches the local store only when a caller passes it to one of the write methods.
 */
package com.ralvalix.pegasus.data.source

import android.content.Context

import com.google.gson.JsonElement
import com.ralvalix.pegasus.data.model.AddServiceModel
import com.ralvalix.pegasus.data.model.AirportInfo
import com.ralvalix.pegasus.data.model.AvisFleetModel
import com.ralvalix.pegasus.data.model.Banner
import com.ralvalix.pegasus.data.model.EmergencyContactResponse
import com.ralvalix.pegasus.data.model.OutstandingPaymentSetting
import com.ralvalix.pegasus.data.model.Receipt
import com.ralvalix.pegasus.data.model.ReferralHistoryResponse
import com.ralvalix.pegasus.data.model.ReferralResponse
import com.ralvalix.pegasus.data.model.SOSNumberResponse
import com.ralvalix.pegasus.data.model.book.Book
import com.ralvalix.pegasus.data.model.book.BookETA
import com.ralvalix.pegasus.data.model.book.Message
import com.ralvalix.pegasus.data.model.fleet.Currency
import com.ralvalix.pegasus.data.model.fleet.FleetInfo
import com.ralvalix.pegasus.data.model.fleet.PaymentMethod
import com.ralvalix.pegasus.data.model.fleet.TipPaymentMethod
import com.ralvalix.pegasus.data.model.fleet.WalletSetting
import com.ralvalix.pegasus.data.model.revision.RVSSetting
import com.ralvalix.pegasus.data.model.user.CreditCard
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
import com.ralvalix.pegasus.data.network.response.TermsPolicyResponse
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
import com.ralvalix.pegasus.data.source.intef.DBSource
import com.ralvalix.pegasus.data.source.remote.RemoteDataSource
import com.mivitra.lib.networks.Resource
import com.mivitra.mapprovider.model.BookingLocation
import com.mivitra.mapprovider.model.Place3rdLocation

import java.net.URISyntaxException
import java.util.ArrayList
import java.util.HashMap

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.Deferred

import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.json.JSONObject

import retrofit2.Response

@Singleton
class Repository @Inject constructor(
    private val mLocalDataSource: SqlPersistentStore,
    private val mRemoteDataSource: RemoteDataSource
) : AppDataSource, DBSource {

    /**
     * The String? type means callers must handle an absent code. The matching writer in this class
     * is addCountryCode, which goes to the same local store.
     */
    override fun getCountryCode(): String? {
        return mLocalDataSource.getCountryCode()
    }

    /**
     * Answers from the local book table only. Bookings that exist on the server but were never
     * stored through addBook or addListBooking do not count here.
     */
    override fun isBookNotEmpty(): Boolean {
        return mLocalDataSource.isBookNotEmpty()
    }

    /**
     * Takes no query object, so any user or fleet scoping has to come from the remote source
     * itself. The result is not stored locally by this class.
     */
    override fun listPromoCodeAsync(): Deferred<ListPromoResponse> {
        return mRemoteDataSource.listPromoCodeAsync()
    }

    /**
     * Fetches cards from the server. The locally kept snapshot of this response is read by
     * getListCardResponse and written by addListCardResponse, and this call does not update it.
     */
    override fun getListCardAsync(queries: JSONObject): Deferred<ListCardResponse> {
        return mRemoteDataSource.getListCardAsync(queries)
    }

    /**
     * Unlike the neighbouring getters, this one is a network call returning a Deferred, not a
     * local read. Callers must await it, and a failed request surfaces there.
     */
    override fun getZipCodeSetting(): Deferred<Boolean> {
        return mRemoteDataSource.getZipCodeSetting()
    }

    /**
     * Local overload that returns immediately with what the store holds, or null. The JSONObject
     * overload further down is the network version and writes nothing locally.
     */
    override fun getUserInfo(): UserInfo? {
        return mLocalDataSource.getUserInfo()
    }

    override fun getRvsSetting(): RVSSetting? {
        return mLocalDataSource.getRvsSetting()
    }

    override fun getFleetId(): String {
        return mLocalDataSource.getFleetId()
    }

    override fun getFleetName(): String {
        return mLocalDataSource.getFleetName()
    }

    /**
     * login reads this value to choose which server to connect to. Changing what the store returns
     * here changes the login target without any change to login itself.
     */
    override fun getServer(): String {
        return mLocalDataSource.getServer()
    }

    /**
     * The array pairs nullable strings whose positions are fixed by the local store.
     * addPhoneNumberAndCountry is the writer that goes to the same store.
     */
    override fun getPhoneNumberAndCountry(): Array<String?> {
        return mLocalDataSource.getPhoneNumberAndCountry()
    }

    /**
     * Paired with setAppUpdateReminded below. This class provides no method that clears the flag
     * again.
     */
    override fun isUpdateAppReminded(): Boolean {
        return mLocalDataSource.isUpdateAppReminded()

    }

    override fun getReceiptOnTop(): Receipt? {
        return mLocalDataSource.getReceiptOnTop()
    }

    override fun getImageUrl(): String {
        return mLocalDataSource.getImageUrl()
    }

    override fun isDispatch3rd(): Boolean {
        return mLocalDataSource.isDispatch3rd()
    }

    override fun getServerLocation(): String {
        return mLocalDataSource.getServerLocation()
    }

    /**
     * Local read of the map token. addMapToken stores it, while getMapToken is the separate remote
     * request that produces one.
     */
    override fun getTokenMap(): String {
        return mLocalDataSource.getTokenMap()
    }

    override fun getDeviceToken(): String {
        return mLocalDataSource.getDeviceToken()
    }

    /**
     * Local unread counter. updateInboxNumber steps it and addInboxNumber overwrites it, while
     * getInboxUnRead asks the server. Nothing here keeps the local count and the server count in
     * step.
     */
    override fun getInboxNumber(): Int {
        return mLocalDataSource.getInboxNumber()
    }

    /**
     * Both keys and values are nullable in this map, so a lookup can yield null even when the key
     * is present. Callers must null-check every entry.
     */
    override fun getUserIdAndFleetId(): HashMap<String?, String?> {
        return mLocalDataSource.getUserIdAndFleetId()
    }

    override fun getAdditionalService(): FleetInfo.AdditionalService? {
        return mLocalDataSource.getAdditionalService()
    }

    override fun getCorporateId(): String {
        return mLocalDataSource.getCorporateId()
    }

    override fun getHomeAddress(): BookingLocation? {
        return mLocalDataSource.getHomeAddress()
    }

    override fun getFrequentAddress(): BookingLocation? {
        return mLocalDataSource.getFrequentAddress()
    }

    /**
     * Positional array of nullable strings. Callers index it by the order the local store uses, so
     * any change to that order must be matched at every reader.
     */
    override fun getClientInfo(): Array<String?> {
        return mLocalDataSource.getClientInfo()
    }

    override fun getRecentLocation(): List<BookingLocation> {
        return mLocalDataSource.getRecentLocation()
    }

    override fun getGoogleAddressFormat(): Int {
        return mLocalDataSource.getGoogleAddressFormat()
    }

    override fun getAboutSetting(): FleetInfo.AboutSetting? {
        return mLocalDataSource.getAboutSetting()
    }

    override fun isRequireCreditCardBooking(): Boolean {
        return mLocalDataSource.isRequireCreditCardBooking()
    }

    override fun getEmailDefault(): String {
        return mLocalDataSource.getEmailDefault()
    }

    /**
     * Returns the stored token without checking its age. isAccessTokenExpired is the separate
     * local check, and refreshToken is the remote call that renews it.
     */
    override fun getAccessToken(): String {
        return mLocalDataSource.getAccessToken()
    }

    override fun is3rdLocation(): Boolean {
        return mLocalDataSource.is3rdLocation()
    }

    /**
     * Read side of the two addTestingInfo overloads. The array layout is decided by the local
     * store.
     */
    override fun getTestingInfo(): Array<String?> {
        return mLocalDataSource.getTestingInfo()
    }

    override fun isCarTypeInfo(): Boolean {
        return mLocalDataSource.isCarTypeInfo()
    }

    override fun isShowPromo(): Boolean {
        return mLocalDataSource.isShowPromo()
    }

    override fun getTextWaitingStatus(): String {
        return mLocalDataSource.getTextWaitingStatus()
    }

    override fun isSwitchMap(): Boolean {
        return mLocalDataSource.isSwitchMap()
    }

    override fun is24h(): Boolean {
        return mLocalDataSource.is24h()
    }

    override fun isOptionalEmail(): Boolean {
        return mLocalDataSource.isOptionalEmail()
    }

    override fun getRequireGender(): Boolean {
        return mLocalDataSource.getRequireGender()
    }

    override fun getRequireIC(): Boolean {
        return mLocalDataSource.getRequireIC()
    }

    override fun getRequireICImage(): Boolean {
        return mLocalDataSource.getRequireICImage()
    }

    override fun getHideFareCorpoBooking(): Boolean {
        return mLocalDataSource.getHideFareCorpoBooking()
    }

    override fun isMOFOn(): Boolean {
        return mLocalDataSource.isMOFOn()
    }

    override fun getAllowICImage(): Boolean {
        return mLocalDataSource.getAllowICImage()
    }

    /**
     * Returned as the raw Long from the store. No unit conversion happens here.
     */
    override fun getMaximumBookAhead(): Long {
        return mLocalDataSource.getMaximumBookAhead()
    }

    override fun isMultiGateWay(): Boolean {
        return mLocalDataSource.isMultiGateWay()
    }

    override fun isCorporateActive(): Boolean {
        return mLocalDataSource.isCorporateActive()
    }

    override fun isDisableHourlyRate(): Boolean {
        return mLocalDataSource.isDisableHourlyRate()
    }

    /**
     * Positional array of nullable strings. Which slot holds which key is fixed by the local
     * store.
     */
    override fun getGoogleKey(): Array<String?> {
        return mLocalDataSource.getGoogleKey()
    }

    override fun getFirstBooking(): String {
        return mLocalDataSource.getFirstBooking()
    }

    override fun isShowVehicleRate(): Boolean {
        return mLocalDataSource.isShowVehicleRate()
    }

    override fun isOneBookDemand(): Boolean {
        return mLocalDataSource.isOneBookDemand()
    }

    /**
     * The flag is forwarded as is, so the same store can give different answers for isCrossZone
     * true and false. This matches the separate updateCreditCardDefault and
     * updateCreditCardDefaultCross writers.
     */
    override fun isCardEmpty(isCrossZone: Boolean): Boolean {
        return mLocalDataSource.isCardEmpty(isCrossZone)
    }

    /**
     * Nullable local setting. The outstanding receipts themselves come from
     * getListOutStandingReceipt and are paid through payOutStandingReceipt, both remote.
     */
    override fun getOutStandingSetting(): OutstandingPaymentSetting? {
        return mLocalDataSource.getOutStandingSetting()
    }

    override fun getHasWTPBook(): String? {
        return mLocalDataSource.getHasWTPBook()
    }

    override fun isHaveUserData(): Boolean {
        return mLocalDataSource.isHaveUserData()
    }

    override fun isDispatchImmediate(): Boolean {
        return mLocalDataSource.isDispatchImmediate()
    }

    override fun getFleetPhone(): String {
        return mLocalDataSource.getFleetPhone()
    }

    override fun getUnitDistance(): String {
        return mLocalDataSource.getUnitDistance()
    }

    override fun isSOSTurnOn(): Boolean {
        return mLocalDataSource.isSOSTurnOn()
    }

    override fun getSOSNumberSaved(): String? {
        return mLocalDataSource.getSOSNumberSaved()
    }

    override fun getSOSNumberDefault(): String? {
        return mLocalDataSource.getSOSNumberDefault()
    }

    override fun getHasOnActiveBook(): String? {
        return mLocalDataSource.getHasOnActiveBook()
    }

    override fun getServerReport(): String {
        return mLocalDataSource.getServerReport()
    }

    override fun getFullPhone(): String? {
        return mLocalDataSource.getFullPhone()
    }

    override fun isTipActive(): Boolean {
        return mLocalDataSource.isTipActive()
    }

    override fun getModelSyncProfile(): FleetInfo.SyncPaxProfile? {
        return mLocalDataSource.getModelSyncProfile()
    }

    override fun getTermsModel(): TermsPolicyResponse? {
        return mLocalDataSource.getTermsModel()
    }

    override fun isShowToolTip(): Boolean {
        return mLocalDataSource.isShowToolTip()
    }

    override fun getHasOnDemandBook(): Boolean {
        return mLocalDataSource.getHasOnDemandBook()
    }

    /**
     * Both this list and getListPaymentMethod below are nullable as a whole. An empty list and
     * null may mean different things to callers.
     */
    override fun getListCurrencies(): List<Currency>? {
        return mLocalDataSource.getListCurrencies()
    }

    override fun getListPaymentMethod(): List<PaymentMethod>? {
        return mLocalDataSource.getListPaymentMethod()
    }

    /**
     * Read side of addMethodId. Null means no id is held.
     */
    override fun getMethodDefaultID(): String? {
        return mLocalDataSource.getMethodDefaultID()
    }

    override fun getWalletSetting(): WalletSetting? {
        return mLocalDataSource.getWalletSetting()
    }

    override fun getTipPaymentMethod(): TipPaymentMethod? {
        return mLocalDataSource.getTipPaymentMethod()
    }

    /**
     * Read side of addCurrencyTopup below.
     */
    override fun getCurrencyTopup(): String? {
        return mLocalDataSource.getCurrencyTopup()
    }

    override fun isWalletBalanceUpdate(): Boolean {
        return mLocalDataSource.isWalletBalanceUpdate()
    }

    override fun isBannersON(): Boolean {
        return mLocalDataSource.isBannersON()
    }

    /**
     * Local snapshot written by addListCardResponse. It is not refreshed by getListCardAsync.
     */
    override fun getListCardResponse(): ListCardResponse? {
        return mLocalDataSource.getListCardResponse()
    }

    override fun getLimitPOBDistance(): FleetInfo.LimitPOBDistance? {
        return mLocalDataSource.getLimitPOBDistance()
    }

    /**
     * Local tip presets, unlike getValueDefault, which fetches defaults from the server by fleet
     * id.
     */
    override fun getValueDefaultTipAfterRide(): List<FleetInfo.ModelTipDefault>? {
        return mLocalDataSource.getValueDefaultTipAfterRide()
    }

    override fun isExpireInbox(): Boolean {
        return mLocalDataSource.isExpireInbox()
    }

    /**
     * Returns a plain Int, while the writer updateLocationMode accepts Int?. How a stored null
     * maps to this Int is decided by the local store.
     */
    override fun getLocationMode(): Int {
        return mLocalDataSource.getLocationMode()
    }

    override fun getRemindPaxToRate(): Boolean {
        return mLocalDataSource.getRemindPaxToRate()
    }

    override fun updateFlagWLBL(flag: Boolean) {
        mLocalDataSource.updateFlagWLBL(flag)
    }

    /**
     * Write counterpart of getCurrencyTopup.
     */
    override fun addCurrencyTopup(currency: String) {
        mLocalDataSource.addCurrencyTopup(currency)
    }


    /**
     * Write counterpart of getMethodDefaultID.
     */
    override fun addMethodId(id: String) {
        mLocalDataSource.addMethodId(id)
    }

    /**
     * Writes the flag that isShowToolTip reads. It takes no argument and only sets one state.
     */
    override fun hideToolTip() {
        mLocalDataSource.hideToolTip()
    }

    override fun updateFleetId(fleetId: String) {
        mLocalDataSource.updateFleetId(fleetId)
    }

    override fun updateClientId(clientId: String) {
        mLocalDataSource.updateClientId(clientId)
    }

    /**
     * The status Int is forwarded without checks, so any code value reaches the store.
     */
    override fun updateMessageStatus(messagesId: String, status: Int) {
        mLocalDataSource.updateMessageStatus(messagesId, status)
    }

    /**
     * Sent and received messages are stored through separate calls but share the same bookId key.
     * getMessages reads both back by that key.
     */
    override fun addMessageSend(model: Message, bookId: String) {
        mLocalDataSource.addMessageSend(model, bookId)
    }

    override fun addMessageReceive(model: Message, bookId: String) {
        mLocalDataSource.addMessageReceive(model, bookId)
    }

    /**
     * Nullable ArrayList from the local store. The server-side history is loaded separately by
     * loadMessage.
     */
    override fun getMessages(bookId: String): ArrayList<Message>? {
        return mLocalDataSource.getMessages(bookId)
    }

    /**
     * Suspend call that must run inside a coroutine. A failure is thrown to the caller rather than
     * wrapped, since no Resource type is used here.
     */
    override suspend fun getInboxDetail(contentId: String): InboxDetailResponse {
        return mRemoteDataSource.getInboxDetail(contentId)
    }

    /**
     * The result is a Resource whose data can be null, so callers check it.
     */
    override suspend fun checkFleetCode(server: String, fleetCode: String): Resource<FleetResponse> {
        return mRemoteDataSource.checkFleetCode(server, fleetCode)
    }

    /**
     * Network overload of getUserInfo. The returned UserInfo is not saved here, and callers
     * persist it with addUserInfo or updatePassengerInfo.
     */
    override fun getUserInfo(queries: JSONObject): Deferred<UserInfo> {
        return mRemoteDataSource.getUserInfo(queries)
    }

    override fun requestVehicleNearAsync(queries: JSONObject): Deferred<ListVehicleResponse> {
        return mRemoteDataSource.requestVehicleNearAsync(queries)
    }

    /**
     * Deferred<Any> leaves the payload untyped, so callers cast or parse the result themselves.
     * The same applies to the other Deferred<Any> calls in this class.
     */
    override fun getMapToken(queries: JSONObject): Deferred<Any> {
        return mRemoteDataSource.getMapToken(queries)
    }

    override fun callSubscribe(queries: JSONObject): Deferred<Any> {
        return mRemoteDataSource.callSubscribe(queries)
    }

    override fun callUnSubscribe(queries: JSONObject): Deferred<Any> {
        return mRemoteDataSource.callUnSubscribe(queries)
    }

    /**
     * Takes a map of query values and returns a FlatRateResponse. No query keys are added or
     * checked at this layer.
     */
    override suspend fun geoLocations(queries: HashMap<String, Any>): FlatRateResponse {
        return mRemoteDataSource.geoLocations(queries)
    }

    /**
     * The CharSequence is passed straight through, so an empty sequence reaches the remote source
     * unchanged.
     */
    override fun callSocket3rdAsync(
        sequence: CharSequence,
        placeType: String
    ): Deferred<List<Place3rdLocation>> {
        return mRemoteDataSource.callSocket3rdAsync(sequence, placeType)
    }

    /**
     * Returns Unit, so the caller cannot see success or failure from this method. Any renewed
     * token must be stored by the remote source or a later saveToken call.
     */
    override fun refreshToken(queries: HashMap<String, Any>) {
        mRemoteDataSource.refreshToken(queries)
    }

    /**
     * Opens the connection to the stored server before sending credentials, so the login request
     * always goes over a connection to getServer(). If connect throws URISyntaxException, for
     * example when the stored server text is not a valid URI, the exception propagates and the
     * remote login is never sent. In that case the listener is not invoked from here.
     */
    @Throws(URISyntaxException::class)
    override fun login(queries: JSONObject, listener: SignInResponse.Listener?) {
        connect(getServer())
        mRemoteDataSource.login(queries, listener)
    }

    /**
     * Connects to whatever server string is given. login always passes getServer(), but direct
     * callers may pass any other value.
     */
    @Throws(URISyntaxException::class)
    override fun connect(server: String) {
        mRemoteDataSource.connect(server)
    }

    /**
     * Remote logout only. It does not disconnect or clear local data, which need disconnect and
     * clearAllUserInfo or reset as separate calls.
     */
    override fun logoutAsync(queries: JSONObject): Deferred<Any> {
        return mRemoteDataSource.logoutAsync(queries)

    }

    override fun disconnect() {
        mRemoteDataSource.disconnect()
    }

    /**
     * A custom getter with no backing field, so every read asks the remote source again. Two reads
     * in a row can disagree while a connection is being made or lost.
     */
    override val connected: Boolean get() {
        return mRemoteDataSource.connected
    }

    override val connecting: Boolean get() {
        return mRemoteDataSource.connecting
    }


    /**
     * Stores a full UserInfo. updatePassengerInfo is the other local writer for the same type.
     */
    override fun addUserInfo(userInfo: UserInfo) {
        mLocalDataSource.addUserInfo(userInfo)

    }

    /**
     * Either address may be null, and both are forwarded in one call. getHomeAddress and
     * getFrequentAddress read them back.
     */
    override fun addHomeAndFrequentAddress(
        homeAddress: BookingLocation?,
        frequentAddress: BookingLocation?
    ) {
        mLocalDataSource.addHomeAndFrequentAddress(homeAddress, frequentAddress)
    }

    /**
     * The only method in this class that needs a Context, so it cannot be called from code that
     * has none.
     */
    override fun clearAllUserInfo(context: Context) {
        mLocalDataSource.clearAllUserInfo(context)
    }

    override fun addRvsSetting(rvsSetting: RVSSetting) {
        mLocalDataSource.addRvsSetting(rvsSetting)
    }

    override fun addFleetCode(fleetCode: String) {
        mLocalDataSource.addFleetCode(fleetCode)

    }

    override fun addPhoneNumberAndCountry(phoneNumber: String, country: String) {
        mLocalDataSource.addPhoneNumberAndCountry(phoneNumber, country);
    }

    /**
     * imageUrl is required while token, trackUrl and mapUrl may be null. All four are forwarded in
     * that order.
     */
    override fun addImageUrl(imageUrl: String, token: String?, trackUrl: String?, mapUrl: String?) {
        mLocalDataSource.addImageUrl(imageUrl, token, trackUrl, mapUrl)
    }

    override fun setAppUpdateReminded() {
        mLocalDataSource.setAppUpdateReminded()
    }

    /**
     * Server receipts, which are separate from the local receipts handled by getReceipt,
     * updateReceipt and deleteReceipt.
     */
    override suspend fun getListReceipt(queries: HashMap<String, Any>): ListReceiptResponse {
        return mRemoteDataSource.getListReceipt(queries)
    }

    override suspend fun getListInbox(queries: HashMap<String, Any>): InboxResponse {
        return mRemoteDataSource.getListInbox(queries)
    }

    /**
     * Marks an inbox item read on the server only. The local counter must be adjusted separately
     * with updateInboxNumber or addInboxNumber.
     */
    override fun readInbox(queries: JSONObject): Deferred<Any> {
        return mRemoteDataSource.readInbox(queries)
    }

    /**
     * Server-side delete only. Like readInbox, it leaves the local inbox count as it was.
     */
    override fun deleteInbox(queries: JSONObject): Deferred<Any> {
        return mRemoteDataSource.deleteInbox(queries)
    }

    override suspend fun getContentShare(fleetID: String): ReferResponse {
        return mRemoteDataSource.getContentShare(fleetID)
    }

    override suspend fun getLinkTrack(fleetID: String): TrackLinkResponse {
        return mRemoteDataSource.getLinkTrack(fleetID)
    }

    override suspend fun getTravelerInfo(): TravelerInfoResponse {
        return mRemoteDataSource.getTravelerInfo()
    }

    /**
     * addPromoCode and checkPromoCode below both return a PromoResponse. They differ only in which
     * remote endpoint they reach.
     */
    override fun addPromoCode(queries: JSONObject): Deferred<PromoResponse> {
        return mRemoteDataSource.addPromoCode(queries);
    }

    override fun checkPromoCode(queries: JSONObject): Deferred<PromoResponse> {
        return mRemoteDataSource.checkPromoCode(queries)
    }

    override fun saveToken(addition: String) {
        mLocalDataSource.saveToken(addition)
    }

    /**
     * The list can contain null entries, so callers must filter them. isAffiliate picks which set
     * of cards the store returns.
     */
    override fun getCreditCards(isAffiliate: Boolean): ArrayList<CreditCard?> {
        return mLocalDataSource.getCreditCards(isAffiliate)
    }

    /**
     * Cards and payment methods are written in one call. Any pairing between the two lists is up
     * to the local store.
     */
    override fun addCreditCards(
        creditCards: List<CreditCard?>,
        paymentMethods: List<PaymentMethod?>) {
        mLocalDataSource.addCreditCards(creditCards, paymentMethods)
    }

    override fun getPaymentMethod(pType: String): PaymentMethod? {
        return mLocalDataSource.getPaymentMethod(pType)
    }

    override fun sendMailReceipt(queries: JSONObject): Deferred<SendEmailResponse> {
        return mRemoteDataSource.sendMailReceipt(queries)
    }

    /**
     * Remote join of a company. The local corporate state is changed separately by
     * updateCorporateId and removeCorporate.
     */
    override suspend fun addCompanyID(queries: HashMap<String, Any>): CompanyResponse {
        return mRemoteDataSource.addCompanyID(queries)
    }

    override suspend fun registerTraveler(queries: HashMap<String, Any>): TravelerInfoResponse {
        return mRemoteDataSource.registerTraveler(queries)
    }

    /**
     * Response<Void> carries only the HTTP status and headers, so callers must check isSuccessful
     * rather than read a body.
     */
    override suspend fun removeCorporateInfo(queries: HashMap<String, Any>): Response<Void> {
        return mRemoteDataSource.removeCorporateInfo(queries)
    }

    /**
     * Deletes the card on the server only. The stored copy stays until deleteCardLocal is called.
     */
    override fun deleteCard(queries: JSONObject): Deferred<DeleteCardResponse> {
        return mRemoteDataSource.deleteCard(queries)

    }

    /**
     * Server-side default. The local default is changed separately by updateCreditCardDefault or
     * updateCreditCardDefaultCross.
     */
    override fun setDefaultCard(queries: JSONObject): Deferred<Any> {
        return mRemoteDataSource.setDefaultCard(queries)
    }

    override fun updateCorporateId(corporateID: String, status: Int) {
        mLocalDataSource.updateCorporateId(corporateID, status)
    }

    override fun removeCorporate() {
        mLocalDataSource.removeCorporate()
    }

    override fun deleteCardLocal(creditCard: CreditCard, token: String?) {
        mLocalDataSource.deleteCardLocal(creditCard, token)
    }

    override fun addMapToken(tokenMapProvider: String) {
        mLocalDataSource.addMapToken(tokenMapProvider)
    }

    /**
     * Seven positional strings are forwarded in the same order. Swapping two arguments still
     * compiles and stores the wrong value.
     */
    override fun addTestingInfo(
        newServer: String, serverName: String, fleetId: String, newServerLocation: String,
        clientID: String, clientSecret: String, report: String) {
        mLocalDataSource.addTestingInfo(newServer, serverName, fleetId, newServerLocation, clientID,
            clientSecret, report)
    }

    /**
     * Shorter overload with four nullable strings. Kotlin picks it by argument count, so the two
     * overloads never clash.
     */
    override fun addTestingInfo(
        server: String?, serverLocation: String?, report: String?, driver_signup: String?) {
        mLocalDataSource.addTestingInfo(server, serverLocation, report, driver_signup)
    }

    override fun editCreditCard(creditCard: CreditCard) {
        mLocalDataSource.editCreditCard(creditCard)
    }

    /**
     * createCreditCard and updateCreditCard below both return AddCardResponse. The local list is
     * only changed through addCreditCard or editCreditCard.
     */
    override fun createCreditCard(queries: JSONObject): Deferred<AddCardResponse> {
        return mRemoteDataSource.createCreditCard(queries)
    }

    override fun updateCreditCard(queries: JSONObject): Deferred<AddCardResponse> {
        return mRemoteDataSource.updateCreditCard(queries)
    }

    override suspend fun checkUnion(queries: HashMap<String, Any>): UnionCheckResponse {
        return mRemoteDataSource.checkUnion(queries)
    }

    /**
     * Returns the store's Boolean unchanged. Its meaning, such as whether the card was added, is
     * set by the local store.
     */
    override fun addCreditCard(creditCard: CreditCard): Boolean {
        return mLocalDataSource.addCreditCard(creditCard)
    }

    /**
     * limit and skip pass through without bounds checks, so zero or negative values reach the
     * store as given.
     */
    override fun getAllBookLocal(limit: Int, skip: Int): List<Book?> {
        return mLocalDataSource.getAllBookLocal(limit, skip)
    }

    override fun cleanBook() {
        mLocalDataSource.cleanBook()
    }

    /**
     * Requires a MutableList with nullable entries. cleanBook is the matching call that empties
     * the local books.
     */
    override fun addListBooking(books: MutableList<Book?>) {
        mLocalDataSource.addListBooking(books)
    }

    override fun getBook(bookID: String): Book? {
        return mLocalDataSource.getBook(bookID)
    }

    /**
     * Returns the raw JSON tree. Mapping it to a model is left to the caller.
     */
    override suspend fun getCarPrice(queries: HashMap<String, Any>): JsonElement {
        return mRemoteDataSource.getCarPrice(queries)
    }

    override fun updateProfile(queries: JSONObject): Deferred<EditProfileResponse> {
        return mRemoteDataSource.updateProfile(queries)
    }

    /**
     * Uploads the image as a multipart part plus a request body. The returned URL must be saved
     * with updateICImageDB, since this call stores nothing locally.
     */
    override suspend fun updateNationalICImage(
        part: MultipartBody.Part,
        requestBody: RequestBody
    ): UploadICResponse {
        return mRemoteDataSource.updateNationalICImage(part, requestBody)
    }

    override fun updateICImageDB(url: String?) {
        mLocalDataSource.updateICImageDB(url)
    }

    /**
     * Creates the booking on the server only. addBook and addRecentLocation are separate local
     * writes.
     */
    override fun makeBookAsync(queries: JSONObject): Deferred<RequestBookResponse> {
        return mRemoteDataSource.makeBookAsync(queries)
    }

    /**
     * Fetches an ETA. updateBook with a typeRate and BookETA is the local writer that can store it
     * against a booking.
     */
    override suspend fun getETA(queries: HashMap<String, Any>): BookETAResponse {
        return mRemoteDataSource.getETA(queries)
    }

    override fun getAllBooking(queries: JSONObject): Deferred<ListBookResponse> {
        return mRemoteDataSource.getAllBooking(queries)
    }

    override fun updatePassengerInfo(userInfo: UserInfo) {
        mLocalDataSource.updatePassengerInfo(userInfo)
    }

    /**
     * Returns the default card for the affiliate or non-affiliate set chosen by the flag, or null
     * when the store has none.
     */
    override fun cardDefault(isAffiliate: Boolean): CreditCard? {
        return mLocalDataSource.cardDefault(isAffiliate)
    }

    override fun updateCreditCardDefault(localToken: String) {
        mLocalDataSource.updateCreditCardDefault(localToken)
    }

    override fun updateCreditCardDefaultCross(localToken: String) {
        mLocalDataSource.updateCreditCardDefaultCross(localToken)
    }

    override fun updateAdditionService(additionalService: FleetInfo.AdditionalService?) {
        mLocalDataSource.updateAdditionService(additionalService)
    }

    override fun addBook(book: Book) {
        mLocalDataSource.addBook(book)
    }

    /**
     * Takes a whole Book, while deleteRecentLocation removes an entry by address string. Callers
     * need the matching address text to undo an add.
     */
    override fun addRecentLocation(book: Book) {
        mLocalDataSource.addRecentLocation(book)

    }

    /**
     * Server quote for cancelling. cancelBook then cancels on the server, and deleteBook or
     * updateStatus change the local copy.
     */
    override fun getCancelAmount(queries: JSONObject): Deferred<CancelAmountResponse>  {
        return mRemoteDataSource.getCancelAmount(queries)

    }

    override fun cancelBook(queries: JSONObject): Deferred<Any> {
        return mRemoteDataSource.cancelBook(queries)
    }

    override fun deleteBook(bookID: String) {
        mLocalDataSource.deleteBook(bookID)
    }

    override fun updateBook(book: Book) {
        mLocalDataSource.updateBook(book)
    }

    /**
     * Overload resolution picks between this and the Book-only version by argument count.
     */
    override fun updateBook(bookId: String, typeRate: Int, bookETA: BookETA) {
        mLocalDataSource.updateBook(bookId, typeRate, bookETA)
    }

    /**
     * Three updateStatus overloads differ by the second argument's type: Int, Boolean and
     * BookingLocation?. A call such as updateStatus(id, null) resolves to the BookingLocation?
     * version, because only that one accepts null.
     */
    override fun updateStatus(bookId: String, status: Int) {
        mLocalDataSource.updateStatus(bookId, status)
    }

    override fun updateStatus(bookId: String, stopDispatch: Boolean) {
        mLocalDataSource.updateStatus(bookId, stopDispatch)
    }

    override suspend fun getAddServices(queries: HashMap<String, Any>): ArrayList<AddServiceModel> {
        return mRemoteDataSource.getAddServices(queries)
    }

    override fun getTrackDriver(queries: JSONObject): Deferred<TrackDriverResponse> {
        return mRemoteDataSource.getTrackDriver(queries)
    }

    override suspend fun getChangeDesETA(queries: HashMap<String, Any>): ETAResponse {
        return mRemoteDataSource.getChangeDesETA(queries)
    }

    /**
     * Server-side change only. updateDestination and updateExDestinationLocal are the local writes
     * for the same data.
     */
    override fun updateDestinationAsync(queries: JSONObject): Deferred<UpdateExDestinationResponse>  {
        return mRemoteDataSource.updateDestinationAsync(queries)
    }

    override fun updateExtraDestinationAsync(queries: JSONObject): Deferred<UpdateExDestinationResponse>  {
        return mRemoteDataSource.updateExtraDestinationAsync(queries)
    }

    /**
     * Remote fleet information. The local per-fleet cache is addFleetResponse and
     * getFleetResponse, keyed by fleet code and server.
     */
    override fun getFleetInfo(queries: JSONObject): Deferred<FleetInfoResponse>  {
        return mRemoteDataSource.getFleetInfo(queries);
    }

    override fun updateStatus(bookId: String, destination: BookingLocation?) {
        mLocalDataSource.updateStatus(bookId, destination)
    }

    /**
     * Remote overload of updateNote. The (bookId, note) overload below writes only the local copy.
     */
    override fun updateNote(queries: JSONObject): Deferred<EditNoteResponse> {
        return mRemoteDataSource.updateNote(queries)
    }

    override fun updateNote(bookId: String, note: String) {
        mLocalDataSource.updateNote(bookId, note)
    }

    override fun updateReceipt(receipt: Receipt) {
        mLocalDataSource.updateReceipt(receipt)
    }

    override fun getReceipt(bookId: String): Receipt? {
        return mLocalDataSource.getReceipt(bookId)
    }

    override fun updateDestination(
        bookId: String,
        destination: BookingLocation
    ) {
        mLocalDataSource.updateDestination(bookId, destination)
    }

    override fun updateExDestinationLocal(bookId: String, locations: List<BookingLocation>) {
        mLocalDataSource.updateExDestinationLocal(bookId, locations)
    }

    override fun deleteReceipt(bookId: String) {
        mLocalDataSource.deleteReceipt(bookId)
    }

    /**
     * Sends a rating to the server. addRatingValue, getRatingValue and deleteRatingValue keep a
     * separate local copy of a rating.
     */
    override suspend fun rating(queries: HashMap<String, Any>): RatingResponse {
        return mRemoteDataSource.rating(queries)
    }

    override fun isAccessTokenExpired(): Boolean {
        return mLocalDataSource.isAccessTokenExpired()
    }

    override fun sos(queries: JSONObject): Deferred<Any> {
        return mRemoteDataSource.sos(queries)
    }

    /**
     * Server lookup of SOS numbers. addSOSNumber stores one locally, and getSOSNumberSaved reads
     * it back.
     */
    override fun getSOSNumberAsync(queries: JSONObject): Deferred<SOSNumberResponse> {
        return mRemoteDataSource.getSOSNumberAsync(queries);
    }
    override fun addSOSNumber(number: String) {
        mLocalDataSource.addSOSNumber(number)
    }

    override suspend fun getTicketDetailFromServer(queries: HashMap<String, Any>): GetTicketResponse {
        return mRemoteDataSource.getTicketDetailFromServer(queries)
    }

    override fun deleteSOSNumber() {
        mLocalDataSource.deleteSOSNumber()
    }

    /**
     * Deferred wrapping Response<Void>, so the outcome is the HTTP status only. The local booking
     * is changed separately through updatePaymentInfo.
     */
    override fun emitChangePaymentMethod(queries: JSONObject): Deferred<retrofit2.Response<Void>> {
        return mRemoteDataSource.emitChangePaymentMethod(queries);
    }

    override fun isShowButtonTrack(): Boolean {
        return mLocalDataSource.isShowButtonTrack()
    }

    /**
     * Two flags returned positionally in one BooleanArray. Readers rely on the index order set by
     * the local store.
     */
    override fun isShowTrackAndWrongPsg(): BooleanArray {
        return mLocalDataSource.isShowTrackAndWrongPsg()
    }

    override fun getRatingValue(): Array<String?> {
        return mLocalDataSource.getRatingValue();
    }

    override fun addRatingValue(driverStars: Int, vehicleStars: Int, comment: String, ratingID: String) {
        mLocalDataSource.addRatingValue(driverStars, vehicleStars, comment, ratingID)
    }

    override fun deleteRatingValue() {
        mLocalDataSource.deleteRatingValue()
    }

    /**
     * Remote overload of getAboutSetting. The fetched setting is stored with addAboutSetting,
     * which accepts null.
     */
    override suspend fun getAboutSetting(queries: HashMap<String, Any>): AboutSettingResponse {
        return mRemoteDataSource.getAboutSetting(queries)
    }

    override fun addAboutSetting(aboutSetting: FleetInfo.AboutSetting?) {
       mLocalDataSource.addAboutSetting(aboutSetting)
    }

    override suspend fun getInboxUnRead(queries: HashMap<String, Any>): InboxUnReadResponse {
        return mRemoteDataSource.getInboxUnRead(queries)
    }

    /**
     * Steps the local unread count in the direction given by the flag. addInboxNumber overwrites
     * it instead.
     */
    override fun updateInboxNumber(isIncrease: Boolean) {
        mLocalDataSource.updateInboxNumber(isIncrease)
    }

    override fun addInboxNumber(unread: Int) {
        mLocalDataSource.addInboxNumber(unread)
    }

    override fun getDriverInfo(queries: JSONObject): Deferred<DriverInfoResponse> {
        return mRemoteDataSource.getDriverInfo(queries)
    }

    /**
     * Returns the sent Message from the server. The local history is written separately with
     * addMessageSend.
     */
    override fun sendMessage(queries: JSONObject): Deferred<Message> {
        return mRemoteDataSource.sendMessage(queries);
    }

    /**
     * saveReferral, saveReferralInfo, updateReferralInfo and updateReferralSetting all write
     * referral data locally. checkReferralCode is the only network call among them.
     */
    override fun saveReferral(referralResponse: ReferralResponse) {
        mLocalDataSource.saveReferral(referralResponse)
    }

    override fun saveReferralInfo(referral: ReferralHistoryResponse) {
        mLocalDataSource.saveReferralInfo(referral)
    }

    override fun getReferralResponse(): ReferralResponse? {
        return mLocalDataSource.getReferralResponse()
    }

    override fun updateReferralInfo(referral: ReferralHistoryResponse) {
        mLocalDataSource.updateReferralInfo(referral)
    }

    override fun isReferralActive(): Boolean {
        return mLocalDataSource.isReferralActive()
    }

    override suspend fun checkReferralCode(queries: HashMap<String, Any>): ReferralHistoryResponse {
        return mRemoteDataSource.checkReferralCode(queries)
    }

    override fun getBookingNumber(): Int {
        return mLocalDataSource.getBookingNumber()
    }

    /**
     * Takes no argument, so how the stored number changes is decided entirely by the local store.
     */
    override fun updateBookingNumber() {
        mLocalDataSource.updateBookingNumber()
    }

    override fun isShowCompany(): Boolean {
        return mLocalDataSource.isShowCompany()
    }

    override fun isShowAdvanceInfo(): Boolean {
        return mLocalDataSource.isShowAdvanceInfo()
    }

    override fun isShareLocation(): Boolean {
        return mLocalDataSource.isShareLocation()
    }

    /**
     * Local flag only. updateShareLocationToServer is the remote write, and
     * updateShareLocationByBook stores the flag per booking.
     */
    override fun updateShareLocation(isShare: Boolean) {
        mLocalDataSource.updateShareLocation(isShare)

    }

    override fun isConfirmShare(): Boolean {
        return mLocalDataSource.isConfirmShare()
    }

    override fun updateConfirmShare(isShare: Boolean) {
        mLocalDataSource.updateConfirmShare(isShare)

    }

    override fun updateReferralSetting(response: ReferralResponse) {
        mLocalDataSource.updateReferralSetting(response)

    }

    override fun updateShareLocationToServer(queries: JSONObject): Deferred<UpdateLocationResponse> {
        return mRemoteDataSource.updateShareLocationToServer(queries)
    }

    override fun updateShareLocationByBook(bookId: String, isShare: Boolean) {
        mLocalDataSource.updateShareLocationByBook(bookId, isShare)

    }

    override fun shareLiveLocation(queries: JSONObject): Deferred<Any> {
        return mRemoteDataSource.shareLiveLocation(queries)
    }

    override fun addCountryCode(code: String) {
        mLocalDataSource.addCountryCode(code)
    }

    /**
     * Emergency contacts are kept only on the server in this class. addContact, updateContact and
     * removeContact return an untyped Any.
     */
    override suspend fun getContacts(): EmergencyContactResponse {
        return mRemoteDataSource.getContacts()
    }

    override suspend fun addContact(queries: HashMap<String, Any>): Any {
        return mRemoteDataSource.addContact(queries)
    }

    override suspend fun updateContact(queries: HashMap<String, Any>): Any {
        return mRemoteDataSource.updateContact(queries)
    }

    override suspend fun removeContact(queries: HashMap<String, Any>): Any {
        return mRemoteDataSource.removeContact(queries)
    }

    override suspend fun updateTipToServer(queries: HashMap<String, Any>): Any {
        return mRemoteDataSource.updateTipToServer(queries)
    }

    /**
     * Local default tip. updateTipBook stores a tip per booking, and updateTipBookRemote and
     * updateTipToServer send tips to the server.
     */
    override fun updateTip(tip: Int) {
        mLocalDataSource.updateTip(tip)
    }

    override fun getTip(): Int {
        return mLocalDataSource.getTip()
    }

    override suspend fun sendSms(queries: HashMap<String, Any>): Any {
        return mRemoteDataSource.sendSms(queries)
    }

    override fun isShowCorporate(): Boolean {
        return mLocalDataSource.isShowCorporate()
    }

    /**
     * This map allows null values, unlike most query maps here, which use Any. Nulls reach the
     * remote source as they are.
     */
    override suspend fun getPlaces(queries: HashMap<String, Any?>): FavouritePlacesResponse {
        return mRemoteDataSource.getPlaces(queries)
    }

    override suspend fun addPlace(queries: HashMap<String, Any>): AddPlaceResponse {
        return mRemoteDataSource.addPlace(queries)
    }

    override suspend fun editPlace(queries: HashMap<String, Any>): AddPlaceResponse {
        return mRemoteDataSource.editPlace(queries)
    }

    override suspend fun removePlace(queries: HashMap<String, Any>): Any {
        return mRemoteDataSource.removePlace(queries)
    }

    override suspend fun updateTipBookRemote(queries: HashMap<String, Any>): UpdateTipResponse {
        return mRemoteDataSource.updateTipBookRemote(queries)
    }

    override fun updateTipBook(bookId: String, tip: Int) {
        mLocalDataSource.updateTipBook(bookId, tip)
    }

    override suspend fun logConfig(fleetId: String): LogConfigResponse {
        return mRemoteDataSource.logConfig(fleetId)
    }

    override suspend fun getGroupByApp(): List<AvisFleetModel> {
        return mRemoteDataSource.getGroupByApp()
    }

    override fun switchProvider(queries: JSONObject): Deferred<SwitchProviderResponse> {
        return mRemoteDataSource.switchProvider(queries)
    }

    /**
     * Takes no Context, unlike clearAllUserInfo. What it clears is decided by the local store.
     */
    override fun reset() {
        mLocalDataSource.reset()
    }

    override fun deleteRecentLocation(address: String) {
        mLocalDataSource.deleteRecentLocation(address)
    }

    /**
     * cardMask and cardType may be null. They are forwarded with the payment type for a single
     * booking.
     */
    override fun updatePaymentInfo(
        bookId: String,
        paymentType: Int,
        cardMask: String?,
        cardType: String?) {
        mLocalDataSource.updatePaymentInfo(bookId, paymentType, cardMask, cardType)
    }

    /**
     * Caches a fleet lookup locally. getFleetResponse below reads it back only for the same fleet
     * code and server pair.
     */
    override fun addFleetResponse(
        fleetCode: String, countryCode: String, termAndPolicy: TermsPolicyResponse?,
        active: Boolean, server: String) {
        mLocalDataSource.addFleetResponse(fleetCode, countryCode, termAndPolicy, active, server)
    }

    override fun getFleetResponse(fleetCode: String, server: String): FleetResponse? {
         return mLocalDataSource.getFleetResponse(fleetCode, server);
    }

    /**
     * Wallet history, top-up and balance below all go to the server. Only the settings, through
     * getWalletSetting and isWalletBalanceUpdate, are read locally.
     */
    override suspend fun getTransactionHistory(queries: HashMap<String, Any>): TransactionHistoryResponse {
        return mRemoteDataSource.getTransactionHistory(queries)
    }

    override suspend fun topup(queries: HashMap<String, Any>): TopUpResponse {
        return mRemoteDataSource.topup(queries);
    }

    override suspend fun getWalletInfo(queries: HashMap<String, Any>): WalletInfoResponse {
        return mRemoteDataSource.getWalletInfo(queries);
    }

    override fun getAirportSchedules(queries: JSONObject): Deferred<AirportInfo> {
        return mRemoteDataSource.getAirportSchedules(queries)
    }

    /**
     * Fetches banners whether or not isBannersON is true. Callers check that flag themselves.
     */
    override suspend fun getBanners(): List<Banner> {
        return mRemoteDataSource.getBanners()
    }

    override suspend fun getClientSecret(queries: HashMap<String, Any>): ClientSecretResponse {
        return mRemoteDataSource.getClientSecret(queries)
    }

    override suspend fun checkBookStatus(queries: HashMap<String, Any>): BookDetailResponse {
        return mRemoteDataSource.checkBookStatus(queries)
    }

    override suspend fun getValueDefault(fleetID: String): ListValueDefaultResponse {
       return mRemoteDataSource.getValueDefault(fleetID)
    }

    override suspend fun getListOutStandingReceipt(queries: HashMap<String, Any>): OutStandingResponse {
        return mRemoteDataSource.getListOutStandingReceipt(queries)
    }

    override fun addListCardResponse(model: ListCardResponse) {
       mLocalDataSource.addListCardResponse(model)
    }

    /**
     * Accepts null values in the query map, like getPlaces.
     */
    override suspend fun payOutStandingReceipt(queries: HashMap<String, Any?>): PayOutStandingResponse {
        return mRemoteDataSource.payOutStandingReceipt(queries)
    }

    override fun sendFirstLocation(queries: JSONObject): Deferred<Any> {
        return mRemoteDataSource.sendFirstLocation(queries)
    }
    /**
     * Server-side message history. It is not written locally here, and callers can store it with
     * addMessages.
     */
    override suspend fun loadMessage(bookId: String): List<Message> {
        return mRemoteDataSource.loadMessage(bookId)
    }

    override suspend fun updateInstructionsImage(
        part: MultipartBody.Part,
        requestBody: RequestBody) : Any {
       return  mRemoteDataSource.updateInstructionsImage(part,requestBody)
    }

    /**
     * Takes messages without a bookId, unlike addMessageSend and addMessageReceive. Any key must
     * come from the messages themselves.
     */
    override fun addMessages(messages: List<Message?>) {
       mLocalDataSource.addMessages(messages)
    }

    override fun updateLocationMode(locationModePax: Int?) {
        mLocalDataSource.updateLocationMode(locationModePax)
    }

    override fun getListForceRatingAsync(): Deferred<ListForceRatingResponse> {
        return  mRemoteDataSource.getListForceRatingAsync()
    }

    /**
     * Seven arguments forwarded by position, six of them Boolean?. Reordering them still compiles
     * but stores flags under the wrong meaning, and nulls pass through unchanged.
     */
    override fun updateTipAndTax(
        listReceipt: List<Receipt?>?,
        isTipActive: Boolean?,
        isTaxActive: Boolean?,
        isTechFeeActive: Boolean?,
        meetDriverActive: Boolean?,
        tollFeeActive: Boolean?,
        airportActive: Boolean?
    ) {
        return  mLocalDataSource.updateTipAndTax(listReceipt,isTipActive, isTaxActive, isTechFeeActive,meetDriverActive,tollFeeActive,airportActive)
    }

    /**
     * Response<Void>, so only the HTTP status shows whether the skip was accepted.
     */
    override suspend fun skipRate(queries: HashMap<String, Any>): Response<Void> {
        return mRemoteDataSource.skipRate(queries)
    }

    /**
     * Uploads one image part with a description. It returns the list of strings the remote source
     * gives back and stores nothing locally.
     */
    override suspend fun uploadImageChat(
        part: MultipartBody.Part,
        description: RequestBody
    ): List<String> {
        return mRemoteDataSource.uploadImageChat(part,description)
    }

}
