/*
 * Tests the Repository's local persistence as used by the app: each test takes the repository from
 * a fresh SignInActivity's presenter, writes through it and reads the values back. Some tests open
 * a new SqlPersistentStore on the same context to show which data outlives a restart and which
 * clearAllUserInfo removes. One test builds version-1 databases by hand to check the upgrade path.
 * Private builders make cards, places stored as [lng, lat], books with a pickup and a drop, and
 * receipts parsed by Gson; the USER JSON fixture is the shared signed-in user.
 */
package com.ralvalix.pegasus.data.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.google.gson.Gson
import com.mivitra.mapprovider.model.BookingLocation
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.data.model.Receipt
import com.ralvalix.pegasus.data.model.ReferralResponse
import com.ralvalix.pegasus.data.model.book.Book
import com.ralvalix.pegasus.data.model.book.BookETA
import com.ralvalix.pegasus.data.model.book.Message
import com.ralvalix.pegasus.data.model.fleet.PaymentMethod
import com.ralvalix.pegasus.data.model.revision.RVSSetting
import com.ralvalix.pegasus.data.model.user.CreditCard
import com.ralvalix.pegasus.data.model.user.UserInfo
import com.ralvalix.pegasus.data.source.Repository
import com.ralvalix.pegasus.data.source.db.SqlPersistentStore
import com.ralvalix.pegasus.open
import com.ralvalix.pegasus.ui.sign.SignInActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

@RunWith(RobolectricTestRunner::class)
class LocalStoreTest {
    private lateinit var r: Repository
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun repository() {
        // A fresh activity per test gives the repository used by every assertion below.
        r = open(SignInActivity::class.java).get().getPresenter()!!.repository
    }

    /**
     * Swaps only the quoted "u1" in USER, so other fields that contain u1 unquoted stay unchanged.
     */
    private fun addUser(id: String = "u1") = r.addUserInfo(json(USER.replace("\"u1\"", "\"$id\""), UserInfo::class.java))

    @Test
    fun userInfoRoundTripsWithFleetInfoPaymentMethodsAndCurrencies() {
        addUser()
        val user = r.userInfo!!
        // The country is read from the nested phoneFormat object, not from fleetInfo.
        assertEquals(listOf("Ann", "a@x.io", "f1", "MY"), listOf(user.firstName, user.email, user.fleetId, user.phoneFormat!!.country))
        assertEquals(listOf("Fleet One", "999", "MY"), listOf(user.fleetInfo!!.name, r.sosNumberDefault, r.countryCode))
        assertEquals(listOf("MYR", "USD"), r.listCurrencies!!.map { it.iso })
        assertEquals("Stripe", r.getPaymentMethod("credit")!!.gateway)
        assertEquals(listOf("credit", "cash"), r.listPaymentMethod!!.map { it.type })
        // fullPhone is expected to combine the MY dialing code with the number "123456789";
        // userIdAndFleetId is a map with "userId" and "fleetId" keys.
        assertEquals(listOf("+60123456789", "dt", "u1", "f1"), listOf(r.fullPhone, r.deviceToken, r.userIdAndFleetId["userId"], r.userIdAndFleetId["fleetId"]))
        assertEquals(listOf(true, true, false, true, true), listOf(r.is24h(), r.isShowPromo, r.isMOFOn, r.isSOSTurnOn, r.isDispatchImmediate))
        // The tip of 15 comes from the JSON field "tips", and locationMode 2 from "locationMode".
        assertEquals(listOf(30L, 15L, 2L), listOf(r.maximumBookAhead, r.tip.toLong(), r.locationMode.toLong()))
        assertEquals(listOf(10, 15), r.valueDefaultTipAfterRide!!.map { it.value })
        // getCreditCards(false) returns the local cards parsed from "credits".
        assertEquals("1111", r.getCreditCards(false).single()!!.cardMask)

        r.updatePassengerInfo(UserInfo().apply { firstName = "Bo"; lastName = "Kay" })
        r.updateTip(20)
        r.updateLocationMode(null)
        r.updateCorporateId("c9", 1)
        // A Java serialization round trip requires UserInfo and its fields to be Serializable and
        // checks that the corporate id set above survives it.
        val copy = ByteArrayOutputStream().also { ObjectOutputStream(it).writeObject(r.userInfo) }.toByteArray()
        assertEquals("c9", (ObjectInputStream(copy.inputStream()).readObject() as UserInfo).corporateId)
        // Two increments from a new user take bookingNumber from 0 to 2.
        r.updateBookingNumber(); r.updateBookingNumber()
        // updatePassengerInfo replaces only the names; email and userId stay as before.
        assertEquals(listOf("Bo", "Kay", "a@x.io", "u1"), r.userInfo!!.run { listOf(firstName, lastName, email, userId) })
        assertEquals(listOf(20, 0, 2), listOf(r.tip, r.locationMode, r.bookingNumber))
        assertTrue(r.isCorporateActive)
        r.removeCorporate()
        // removeCorporate leaves an empty string rather than null, and corporate is then inactive.
        assertEquals("", r.corporateId)
        assertFalse(r.isCorporateActive)
        addUser("u2")
        // Adding another user replaces the stored one, and the corporate info set for u1 is not
        // carried over.
        assertEquals(listOf("u2", null), listOf(r.userInfo!!.userId, r.userInfo!!.corporateInfo))
    }

    @Test
    fun deviceAndServerSettings() {
        // Until testing info is added, server falls back to the default_server resource and
        // fleetId to "apptaxi".
        assertEquals(context.getString(R.string.default_server), r.server)
        assertEquals("apptaxi", r.fleetId)
        r.addTestingInfo("http://s", "S", "f2", "http://loc", "cid", "sec", "http://rep")
        // testingInfo returns the seven values in the order they were given.
        assertEquals(listOf("http://s", "S", "f2", "http://loc", "cid", "sec", "http://rep"), r.testingInfo.toList())
        r.addImageUrl("http://img", "mapTok", "http://track", null)
        assertEquals(listOf("http://img", "mapTok", "http://loc"), listOf(r.imageUrl, r.tokenMap, r.serverLocation))
        r.addImageUrl("http://img", null, null, "http://map2")
        // Null arguments keep earlier values, so tokenMap stays "mapTok" while the fourth argument
        // replaces serverLocation.
        assertEquals(listOf("mapTok", "http://map2"), listOf(r.tokenMap, r.serverLocation))
        r.setAppUpdateReminded()
        assertTrue(r.isUpdateAppReminded)
        r.updateFleetId("f3")
        assertEquals("f3", r.fleetId)

        assertNull(r.rvsSetting)
        val rvs = RVSSetting(RVSSetting.User(3, 1, 0, "4.6"), RVSSetting.Fleet("f3", fleetInfo = 2))
        r.addRvsSetting(rvs)
        assertEquals(rvs, r.rvsSetting)
        assertFalse(r.rvsSetting!!.isChanged(rvs))
        // A changed userInfo revision in the user part makes isChanged true.
        assertTrue(r.rvsSetting!!.isChanged(rvs.copy(user = rvs.user!!.copy(userInfo = 4))))

        assertNull(r.getFleetResponse("F", "http://s"))
        r.addFleetResponse("F", "MY", null, true, "http://s")
        assertEquals(listOf("MY", true), r.getFleetResponse("F", "http://s")!!.run { listOf(countryCode, isActive) })
        // Fleet responses are keyed by both fleet name and server URL; another server finds
        // nothing.
        assertNull(r.getFleetResponse("F", "http://other"))
    }

    @Test
    fun tokensAndTheirExpiry() {
        // With no token saved, the access token is an empty string and counts as expired.
        assertEquals("", r.accessToken)
        assertTrue(r.isAccessTokenExpired)
        r.saveToken("{\"access_token\":\"A1\",\"expires_in\":3600}")
        assertEquals("A1", r.accessToken)
        assertFalse(r.isAccessTokenExpired)
        // expires_in 0 makes a token expired at once.
        r.saveToken("{\"access_token\":\"A2\",\"expires_in\":0}")
        assertEquals("A2", r.accessToken)
        assertTrue(r.isAccessTokenExpired)
    }

    @Test
    fun cardsDefaultCrossZoneAndDelete() {
        val local = listOf(card("L1", null, true), card("L2", null, false))
        // Cards with a localToken land in the local list and those with a crossToken in the cross
        // list, each list keeping its own default.
        r.addCreditCards(local + card(null, "X1", false) + card(null, "X2", true), listOf(PaymentMethod().apply { type = "credit" }))
        assertEquals(listOf("L1", "L2"), r.getCreditCards(false).map { it!!.localToken })
        assertEquals(listOf("X1", "X2"), r.getCreditCards(true).map { it!!.crossToken })
        assertEquals(listOf("L1", "X2"), listOf(r.cardDefault(false)!!.localToken, r.cardDefault(true)!!.crossToken))
        r.updateCreditCardDefault("L2")
        r.updateCreditCardDefaultCross("X1")
        assertEquals(listOf("L2", "X1"), listOf(r.cardDefault(false)!!.localToken, r.cardDefault(true)!!.crossToken))
        // Adding a card whose localToken is already stored returns false and adds nothing.
        assertFalse(r.addCreditCard(card("L1", null, false)))
        assertTrue(r.addCreditCard(card("L3", null, false)))
        r.editCreditCard(card("L3", null, false).apply { cardHolder = "NEW" })
        assertEquals("NEW", r.getCreditCards(false).last()!!.cardHolder)
        // Deletes by the card's localToken when the cross token is null, or by the given cross
        // token otherwise.
        r.deleteCardLocal(local[0], null)
        r.deleteCardLocal(CreditCard(), "X1")
        assertEquals(listOf("L2", "L3"), r.getCreditCards(false).map { it!!.localToken })
        assertEquals(listOf("X2"), r.getCreditCards(true).map { it!!.crossToken })
        r.deleteCardLocal(CreditCard(), "X2")
        // Removing the last cross card empties only the cross list.
        assertTrue(r.isCardEmpty(true))
        assertFalse(r.isCardEmpty(false))
    }

    @Test
    fun booksListUpdatesAndActiveIds() {
        assertFalse(r.isBookNotEmpty)
        // book(id, status, type): b1 status 3, b2 status 1, b3 type 1, b4 status 0 and type 0.
        r.addListBooking(mutableListOf<Book?>(book("b1", 3, 0), book("b2", 1, 0), book("b3", 0, 1)))
        r.addBook(book("b4", 0, 0))
        assertTrue(r.isBookNotEmpty)
        // getAllBookLocal(2, 1) is expected to return b2 and b3, in insertion order, leaving out
        // b1 and b4.
        assertEquals(listOf("b2", "b3"), r.getAllBookLocal(2, 1).map { it!!.bookId })
        // hasWTPBook and hasOnActiveBook return bookIds: b1 and b2 here.
        assertEquals(listOf("b1", "b2"), listOf(r.hasWTPBook, r.hasOnActiveBook))
        r.updateStatus("b2", 2)
        r.updateStatus("b2", place("New dest", 3.0, 101.0))
        r.updateNote("b2", "gate 4")
        r.updateTipBook("b2", 12)
        r.updateBook("b2", 1, BookETA().apply { etaFare = 9.5 })
        r.updateExDestinationLocal("b2", listOf(place("Stop", 1.0, 2.0)))
        r.updateShareLocationByBook("b2", true)
        r.updatePaymentInfo("b2", 2, "4242", "Visa")
        val b2 = r.getBook("b2")!!
        // After this run of updates the stored status is 3, tip 12, etaTypeRate 1 and paymentType
        // 2.
        assertEquals(listOf(3, 12, 1, 2), listOf(b2.status, b2.tip, b2.etaTypeRate, b2.paymentType))
        assertEquals(listOf("New dest", "gate 4", "Stop", "4242", "Visa"), listOf(b2.destination!!.address, b2.note, b2.extraDestinations!!.single().address, b2.cardMask, b2.cardType))
        // geo is stored as [longitude, latitude], so place(…, 3.0, 101.0) reads back as [101.0,
        // 3.0].
        assertEquals(listOf(101.0, 3.0), b2.destination!!.geo.toList())
        assertEquals("Pick b2", b2.pickup!!.address)
        assertEquals(9.5, b2.bookETA!!.etaFare, 0.0)
        assertTrue(b2.isShareLocationByBook)
        r.deleteBook("b1")
        // With b1 deleted, the WTP id moves to b2 and the active id to b4.
        assertEquals(listOf("b2", "b4"), listOf(r.hasWTPBook, r.hasOnActiveBook))
        assertTrue(r.hasOnDemandBook)
        r.cleanBook()
        // cleanBook removes every booking, so both ids become null.
        assertEquals(listOf(null, null, false), listOf(r.hasWTPBook, r.hasOnActiveBook, r.isBookNotEmpty))
    }

    @Test
    fun receiptsAndRatingDraft() {
        r.updateReceipt(receipt("b1", 10.0))
        r.updateReceipt(receipt("b2", 20.0))
        // A second receipt for b1 replaces the first, and b1, updated last, is expected on top.
        r.updateReceipt(receipt("b1", 11.0))
        r.getReceipt("b1")!!.run { assertEquals(listOf(11.0, true, "Pick b1"), listOf(total, hideFare, pickup)) }
        assertEquals("b1", r.receiptOnTop!!.bookId)
        // Only the flags passed here change; taxActive stays false from the receipt JSON.
        r.updateTipAndTax(listOf(receipt("b2", 20.0)), true, null, null, null, null, true)
        r.getReceipt("b2")!!.run { assertEquals(listOf(true, false, true), listOf(tipActive, taxActive, airportActive)) }
        r.deleteReceipt("b1")
        assertNull(r.getReceipt("b1"))
        assertEquals("b2", r.receiptOnTop!!.bookId)
        r.addRatingValue(5, 4, "nice", "b2")
        // ratingValue returns its four values as strings, including the numbers.
        assertEquals(listOf("5", "4", "nice", "b2"), r.ratingValue.toList())
        r.deleteRatingValue()
        assertEquals(listOf(null, null, null, null), r.ratingValue.toList())
    }

    @Test
    fun messagesOfABook() {
        // Messages are filed under the bookId argument; m3 under b2 must not show in b1's list.
        r.addMessageSend(Message(chatId = "m1", message = "hi", timeStamp = "t1"), "b1")
        r.addMessageReceive(Message(chatId = "m2", message = "yo"), "b1")
        r.addMessageReceive(Message(chatId = "m3", message = "other"), "b2")
        // Re-adding m1 in bulk replaces its text and sender flag instead of adding a second row.
        r.addMessages(listOf(Message("b1", "m1", true, "hi again"), Message("b1", "m4", false, "bulk")))
        r.updateMessageStatus("m2", 2)
        val list = r.getMessages("b1")!!
        // Expected order m2, m1, m4, with m2's status changed to 2.
        assertEquals(listOf("m2", "m1", "m4"), list.map { it.id })
        assertEquals(listOf(false, true, false), list.map { it.isSender })
        assertEquals(listOf("yo", "hi again", "bulk"), list.map { it.message })
        assertEquals(2, list[0].status)
    }

    @Test
    fun recentLocationsNewestFirstWithoutRepeats() {
        // Each book adds its drop and its pickup, so six books give twelve entries, which are cut
        // to ten; adding b1 again moves its two places to the front without repeats.
        for (i in 1..6) r.addRecentLocation(book("b$i", 0, 0))
        r.addRecentLocation(book("b1", 0, 0))
        val recent = r.recentLocation
        assertEquals(10, recent.size)
        assertEquals(listOf("Drop b1", "Pick b1", "Drop b6"), recent.take(3).map { it.address })
        assertEquals(listOf(101.5, 3.5), recent[0].geo.toList())
        r.deleteRecentLocation("Drop b1")
        assertEquals("Pick b1", r.recentLocation[0].address)
        r.addHomeAndFrequentAddress(place("Home", 1.0, 2.0), null)
        assertEquals(listOf("Home", null), listOf(r.homeAddress!!.address, r.frequentAddress))
    }

    @Test
    fun inboxReferralAndSos() {
        // No inbox count stored yet counts as expired.
        assertTrue(r.isExpireInbox)
        r.addInboxNumber(2)
        assertFalse(r.isExpireInbox)
        r.updateInboxNumber(true)
        assertEquals(3, r.inboxNumber)
        // Four decrements from 3 end at 0, so the count is expected not to go negative.
        repeat(4) { r.updateInboxNumber(false) }
        assertEquals(0, r.inboxNumber)

        assertFalse(r.isReferralActive)
        r.saveReferral(ReferralResponse(true))
        assertTrue(r.isReferralActive && r.referralResponse!!.isActive)
        r.updateReferralSetting(ReferralResponse(false))
        assertFalse(r.isReferralActive)

        addUser()
        // No SOS number is saved yet, while the default "999" comes from fleetInfo.
        assertEquals(listOf(null, "999"), listOf(r.sosNumberSaved, r.sosNumberDefault))
        r.addSOSNumber("112")
        assertEquals("112", r.sosNumberSaved)
        r.deleteSOSNumber()
        assertNull(r.sosNumberSaved)
    }

    @Test
    fun clearAllUserInfoForgetsTheUserWhoOtherwiseOutlivesARestart() {
        addUser()
        r.addTestingInfo("http://s", "S", "f2", "http://loc", "cid", "sec", "http://rep")
        r.saveToken("{\"access_token\":\"A1\",\"expires_in\":3600}")
        r.addBook(book("b1", 0, 0))
        r.addSOSNumber("112")
        // A second store on the same context reads the same database, standing in for an app
        // restart.
        val restarted = SqlPersistentStore(context)
        assertEquals(listOf("u1", "Fleet One", "A1"), listOf(restarted.userInfo!!.userId, restarted.fleetName, restarted.accessToken))
        assertTrue(restarted.isHaveUserData)
        r.addRvsSetting(RVSSetting(RVSSetting.User(1)))
        // reset keeps the user but clears the RVS setting, fleet name and bookings.
        r.reset()
        assertEquals(listOf("u1", null, "", false), listOf(r.userInfo!!.userId, r.rvsSetting, r.fleetName, r.isBookNotEmpty))
        r.addBook(book("b2", 0, 0))
        // clearAllUserInfo must clear both this repository and a fresh store, yet keep the server
        // set by addTestingInfo.
        r.clearAllUserInfo(context)
        listOf(r, SqlPersistentStore(context)).forEach {
            assertNull(it.userInfo)
            assertFalse(it.isHaveUserData || it.isBookNotEmpty)
            assertEquals(listOf("", null, 0), listOf(it.accessToken, it.sosNumberSaved, it.listCurrencies!!.size))
            assertEquals("http://s", it.server)
        }
    }

    @Test
    fun upgradeAddsMissingColumnsKeepingRows() {
        // Deletes any existing file, then creates a version-1 database with one table and one row,
        // before SqlPersistentStore opens it.
        fun old(name: String, create: String, table: String, row: ContentValues) =
            SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(name).also { context.deleteDatabase(name) }, null).use {
                it.execSQL(create); it.insert(table, null, row); it.version = 1
            }
        old("QUp.db", "CREATE TABLE User(userId TEXT, dataObjEncode TEXT)", "User",
            ContentValues().apply { put("userId", "old"); put("dataObjEncode", "{\"userId\":\"old\"}") })
        old("device.db", "CREATE TABLE other(x TEXT)", "other", ContentValues().apply { put("x", "y") })
        val store = SqlPersistentStore(context)
        // The old User row is read from its dataObjEncode JSON, and fleetId falls back to
        // "apptaxi".
        assertEquals(listOf("old", "apptaxi"), listOf(store.userInfo!!.userId, store.fleetId))
        store.updateTip(7)
        store.addSOSNumber("112")
        store.addBook(book("b1", 0, 0))
        // Writes that need the newer schema succeed on the upgraded databases.
        assertEquals(listOf(7, "112", "b1"), listOf(store.tip, store.sosNumberSaved, store.hasOnActiveBook))
    }

    private fun <T> json(text: String, type: Class<T>): T = Gson().fromJson(text, type)
    private fun card(local: String?, cross: String?, isDefault: Boolean) = CreditCard().apply {
        localToken = local; crossToken = cross; this.isDefault = isDefault; cardMask = "x" + (local ?: cross)
    }
    /**
     * geo takes [lng, lat], matching the push payloads' order.
     */
    private fun place(address: String, lat: Double, lng: Double) = BookingLocation().apply { this.address = address; geo = doubleArrayOf(lng, lat) }
    private fun book(id: String, status: Int, type: Int) = Book().apply {
        bookId = id; this.status = status; this.type = type; pickup = place("Pick $id", 3.1, 101.6); destination = place("Drop $id", 3.5, 101.5)
    }
    /**
     * Every receipt starts with taxActive false and hideFare true, with the pickup as a plain
     * string.
     */
    private fun receipt(id: String, total: Double) = json("{\"bookId\":\"$id\",\"total\":$total,\"taxActive\":false,\"hideFare\":true,\"pickup\":\"Pick $id\"}", Receipt::class.java)

    companion object {
        // Shared signed-in user: one local card, two currencies, a credit and a cash payment
        // method, and fleet defaults that the first test reads back.
        const val USER = """{"userId":"u1","firstName":"Ann","lastName":"Lee","email":"a@x.io","phoneFormat":{"country":"MY","number":"123456789"},
            "deviceToken":"dt","fleetId":"f1","tips":15,"locationMode":2,"dispatchImmediate":true,"corporateId":"","credits":[{"localToken":"L1","cardMask":"1111","isDefault":true}],
            "fleetInfo":{"name":"Fleet One","format24Hour":true,"maximumBookAhead":30,"sosDefault":"999","countryCode":"MY",
            "generalSetting":{"showPromo":true,"sos":true},"currencies":[{"iso":"MYR","symbol":"RM"},{"iso":"USD","symbol":"$"}],
            "paymentClearanceHouses":[{"type":"credit","gateway":"Stripe","isActive":true},{"type":"cash"}],"tipDefaultValues":[{"value":10},{"value":15}]}}"""
    }
}
