/*
 * Exercises the repository's socket and HTTP calls against the test backend reached through Stand.
 * Each test starts from the repository signedIn returns. The @After hook clears the backend's
 * reject, mute and fleetById settings so they do not carry into the next test. Tests push server
 * events and read server state through Stand, and use waitFor where answers arrive on other
 * threads. They cover reply parsing, token refresh and retry, fleet-code caching, and socket
 * request timeouts.
 */
package com.ralvalix.pegasus.data

import com.mivitra.lib.library.BusProvider
import com.mivitra.lib.library.QUpSocket
import com.ralvalix.pegasus.Stand
import com.ralvalix.pegasus.data.model.APIErrorResponse
import com.ralvalix.pegasus.data.model.Banner
import com.ralvalix.pegasus.data.source.Repository
import com.ralvalix.pegasus.data.source.remote.ServiceUtils
import com.ralvalix.pegasus.privateField
import com.ralvalix.pegasus.waitFor
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeoutException

@RunWith(RobolectricTestRunner::class)
class RemoteCallsTest {
    private lateinit var repo: Repository
    private lateinit var user: String

    @Before
    fun setUp() {
        repo = signedIn()
        user = repo.userInfo!!.userId!!
    }

    @After
    fun reset() {
        // Each setting is sent as JSON null to clear it.
        Stand.set(JSONObject().put("reject", JSONObject.NULL).put("mute", JSONObject.NULL).put("fleetById", JSONObject.NULL))
    }

    /**
     * Every body carries the user and fleet; extra pairs come later in hashMapOf, so a pair with
     * the same key overrides.
     */
    private fun mine(vararg pairs: Pair<String, Any>) = hashMapOf<String, Any>("userId" to user, "fleetId" to repo.fleetId, *pairs)
    /**
     * Longitude comes first.
     */
    private fun geo(lng: Double, lat: Double) = mapOf("geo" to listOf(lng, lat))
    /**
     * Returns the APIErrorResponse the call throws; a call that returns normally fails the test,
     * and the throw after fail only satisfies the return type.
     */
    private fun apiError(call: suspend () -> Any): APIErrorResponse {
        try {
            runBlocking { call() }
        } catch (e: APIErrorResponse) {
            return e
        }
        fail("no error")
        throw AssertionError()
    }

    @Test
    fun socketRepliesAreParsedIntoTheirClasses() {
        val near = repo.requestVehicleNearAsync(JSONObject().put("geo", JSONArray().put(101.69).put(3.14))).result()
        assertEquals(1, near.returnCode)
        val first = near.result!!.vehicleTypes!!.first()
        // === checks the lookup returns the very object from the list, not an equal copy.
        assertTrue(near.result!!.getVehicleNearByType(first.vehicleType!!) === first)

        val lat = 10 + Math.random() * 40
        // The query is "lat,lng" with five decimals, so lat is checked only to 1e-5; geo lists lng
        // first.
        val place = repo.callSocket3rdAsync("%.5f,101.70000".format(lat), "").result().single()
        assertEquals(101.7, place.geo!![0], 1e-6)
        assertEquals(lat, place.geo!![1], 1e-5)

        // A receipt mail with a bookId answers returnCode 0; one without answers 1.
        assertEquals(0, repo.sendMailReceipt(JSONObject().put("bookId", newId("X")).put("email", "a@b.co")).result().returnCode)
        assertEquals(1, repo.sendMailReceipt(JSONObject().put("email", "a@b.co")).result().returnCode)

        val chatId = newId("M")
        // The reply must echo the id, text and book id that were sent.
        val sent = repo.sendMessage(ServiceUtils.getJSONSendMessage("drv1", repo.fleetId, "B1", "+1", "hello", chatId)).result()
        assertEquals(chatId, sent.id)
        assertEquals("hello", sent.message)
        assertEquals("B1", sent.bookId)

        val oldToken = repo.tokenMap
        repo.getMapToken(ServiceUtils.getTokenMap(repo.deviceToken))
        // The new token arrives after getMapToken returns, so the test waits for tokenMap to
        // change before checking the server recorded it.
        waitFor(what = "map token push") { repo.tokenMap != oldToken }
        assertTrue(Stand.state().getJSONArray("mapTokens").toString().contains(repo.tokenMap))
    }

    @Test
    fun httpRepliesAreParsedIntoTheirClasses() {
        runBlocking {
            repo.getETA(mine("pickup" to geo(101.69, 3.14), "destination" to geo(101.6, 3.1)))
            // The call with pickup must parse without throwing; without pickup it must fail with
            // PickupRequired.
            assertEquals("PickupRequired", apiError { repo.getETA(mine()) }.code)
            repo.addCompanyID(mine("companyId" to "C1"))
            repo.logConfig(repo.fleetId)
            assertEquals(setOf(Banner.ApplyTo.HOME, Banner.ApplyTo.OTHER), repo.getBanners().map { it.apply }.toSet())
            assertTrue(repo.getBanners().all { it.activate == true })

            val traveler = repo.registerTraveler(mine("companyId" to "C9", "corpId" to "E7"))
            assertEquals("C9", traveler.passengerInfo!!.corporateId)
            assertEquals("C9", repo.getTravelerInfo().passengerInfo!!.corporateId)
            assertTrue(repo.removeCorporateInfo(mine()).isSuccessful)
            // After removal, reading the traveler again must fail with TravelerNotFound.
            assertEquals("TravelerNotFound", apiError { repo.getTravelerInfo() }.code)
        }

        val b = newId("P")
        // Server events create booking b for this user and complete it with payment pending,
        // leaving a receipt to pay.
        pushTo("nb", JSONObject().put("info", JSONObject().put("bookId", b)), user)
        pushTo("complete", JSONObject().put("bookId", b).put("paymentStatus", "pending"), user)
        fun paid() = Stand.state().getJSONObject("receipts").getJSONObject(b).getString("paymentStatus")
        assertEquals("pending", paid())
        runBlocking {
            repo.getListOutStandingReceipt(mine())
            // Copied into HashMap<String, Any?> because the map types are invariant.
            repo.payOutStandingReceipt(HashMap<String, Any?>(mine()))
        }
        assertEquals("full", paid())
    }

    @Test
    fun retryIORefreshesTheTokenAndRetriesOnce() {
        val path = "/api/v3/car_type/price_info"
        // How many rejections of the price path the server still has to give.
        fun left() = Stand.state().getJSONObject("settings").getJSONObject("reject").getInt(path)
        // A token the server never issued makes the first call refresh; the new token must map to
        // this user on the server.
        repo.saveToken("""{"access_token":"never-given","expires_in":3600}""")
        val price = runBlocking { repo.getCarPrice(mine("vehicleType" to "Van")) }
        assertEquals(1, price.asJsonObject["response"].asJsonArray.size())
        val token = repo.accessToken
        assertNotEquals("never-given", token)
        assertEquals(user, Stand.state().getJSONObject("tokens").getString(token))

        // With two rejections queued, the first try and the single retry are both rejected. The
        // error surfaces, the counter reaches 0, and the token has still been replaced.
        Stand.set(JSONObject().put("reject", JSONObject().put(path, 2)))
        assertEquals("invalid_request", apiError { repo.getCarPrice(mine()) }.error)
        assertEquals(0, left())
        assertNotEquals(token, repo.accessToken)
    }

    @Test
    fun checkFleetCodeCachesByCodeAndServer() {
        val (code, other) = listOf(newId("fc"), newId("fd"))
        val here = Stand.url
        // Same server under a second host name, so the cache key differs while the data does not.
        val there = here.replace("127.0.0.1", "localhost")
        fun country(server: String, fleet: String) = runBlocking { repo.checkFleetCode(server, fleet) }.data?.countryCode
        val first = country(here, code)
        // Looked up before the override, so it must not be MY; the answer is now cached under code
        // and here.
        assertNotEquals("MY", first)
        Stand.set(JSONObject().put("fleetById", JSONObject().put(code, JSONObject().put("countryCode", "MY"))
                .put(other, JSONObject().put("countryCode", "MY"))))
        // Unchanged despite the override, because (here, code) is answered from the cache.
        assertEquals(first, country(here, code))
        // The other host name misses the cache and sees MY.
        assertEquals("MY", country(there, code))
        assertEquals("MY", country(here, other))
        // An invalid code yields no data rather than throwing.
        assertNull(country(here, "!"))
    }

    @Test
    fun requestTimesOutAndOwnCancelLeavesOtherRequestsTimers() {
        val b = newId("T")
        pushTo("nb", JSONObject().put("info", JSONObject().put("bookId", b)), user)
        // The booking must exist locally before it can be cancelled.
        waitFor(what = "booking") { repo.getBook(b) != null }
        // The server stops answering sendMailApp, so the mail request below can only end by timing
        // out.
        Stand.set(JSONObject().put("mute", JSONArray().put("sendMailApp")))
        val mail = repo.sendMailReceipt(JSONObject().put("bookId", b))
        val heard = Heard()
        BusProvider.getInstance().register(heard)
        repo.cancelBook(ServiceUtils.getJSONCancelJob(repo.fleetId, b))
        // Waits until the booking is gone and the listener registered on the bus has recorded an
        // event.
        waitFor(what = "cancelled") { repo.getBook(b) == null && heard.all.isNotEmpty() }
        BusProvider.getInstance().unregister(heard)
        val started = System.currentTimeMillis()
        waitFor(45000, "mail timeout") { mail.isCompleted }
        // The mail request must still end on its own timer within 35 seconds, showing the cancel
        // left that timer running.
        assertTrue(System.currentTimeMillis() - started < 35000)
        try {
            mail.result()
            fail("answered")
        } catch (e: TimeoutException) {
        }
    }

    @Test
    fun requestOfASessionThatStaysUnauthenticatedTimesOutAfterItsRetries() {
        // Reads the socket through two private fields; the finally block restores authentication
        // for the tests that follow.
        val socket = repo.privateField("mRemoteDataSource")!!.privateField("socket") as QUpSocket
        socket.isAuthenticated = false
        try {
            val mail = repo.sendMailReceipt(JSONObject().put("bookId", "none"))
            // The request is never answered while unauthenticated, so it must give up its retries
            // and time out within 45 seconds.
            waitFor(45000, "retries given up") { mail.isCompleted }
            try {
                mail.result()
                fail("answered")
            } catch (e: TimeoutException) {
            }
        } finally {
            socket.isAuthenticated = true
        }
    }
}
