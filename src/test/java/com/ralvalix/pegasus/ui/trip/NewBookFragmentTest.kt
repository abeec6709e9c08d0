/*
 * Tests the booking form on the home screen against the backend held by Stand. The tests cover
 * booking and checking the stored booking and later pushed changes, saving, editing and deleting a
 * favourite place, and carrying a chosen flight into the booking. They also cover refusals that
 * leave the form in place and promo handling, including the verified-customer prompt and silent
 * automatic checks. Each test begins with signedIn, which consumes the profile-edit start after
 * sign-in, so startedActivity then sees only starts caused by the test.
 */
package com.ralvalix.pegasus.ui.trip

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.gson.Gson
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.Stand
import com.ralvalix.pegasus.data.model.Promo
import com.ralvalix.pegasus.data.network.response.ListPromoResponse
import com.ralvalix.pegasus.data.source.Repository
import com.ralvalix.pegasus.open
import com.ralvalix.pegasus.signIn
import com.ralvalix.pegasus.started
import com.ralvalix.pegasus.startedActivity
import com.ralvalix.pegasus.ui.book.detail.MyBookDetailActivity
import com.ralvalix.pegasus.ui.home.HomeActivity
import com.ralvalix.pegasus.ui.places.detail.PlaceDetailActivity
import com.ralvalix.pegasus.ui.profile.edit.ProfileEditActivity
import com.ralvalix.pegasus.ui.trip.option.act.OptionActivity
import com.ralvalix.pegasus.waitFor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class NewBookFragmentTest {
    @Test
    fun bookingFromTheFormIsSentStoredAndOpensItsDetail() {
        val repository = signedIn()
        val activity = open(HomeActivity::class.java).get()
        val pickup = activity.findViewById<EditText>(R.id.edtPickup)
        // The pickup is typed as latitude,longitude, and calling the focus listener with false
        // stands in for leaving the field, after which nearby vehicles are expected.
        pickup.setText("3.139000,101.686900")
        pickup.onFocusChangeListener.onFocusChange(pickup, false)
        val near = activity.findViewById<TextView>(R.id.tvVehicleNear)
        waitFor(what = "vehicles near") { activity.getPresenter()!!.tripViewModel.vehicleDriverNear.value != null }
        // Both vehicle types near the pickup are expected, joined as "Sedan, Van".
        assertEquals(activity.getString(R.string.uie_vehicles_near, "Sedan, Van"), near.text.toString())
        activity.findViewById<EditText>(R.id.edtDestination).setText("3.150000,101.700000")
        activity.findViewById<Button>(R.id.btnBook).performClick()
        val home = activity.findViewById<View>(R.id.btnHome)
        // The home button hides once booking starts, and it is checked again after the detail
        // opens to be visible.
        assertEquals(View.INVISIBLE, home.visibility)
        var next: String? = null
        // Waits until the started activity is the booking detail, passing over any other start
        // seen while polling.
        waitFor(what = "detail opened") { startedActivity(activity)?.also { next = it } == MyBookDetailActivity::class.java.name }
        // hasOnActiveBook holds the new booking's id, which is the key into the backend's stored
        // books.
        val bookId = repository.hasOnActiveBook!!
        val stored = Stand.state().getJSONObject("books").getJSONObject(bookId)
        assertEquals(repository.userInfo!!.userId, stored.getString("userId"))
        // The request carries Sedan, the first of the two types listed near the pickup.
        assertEquals("Sedan", stored.getString("vehicleTypeRequest"))
        // geo keeps latitude at index 1: the destination typed as 3.15,101.7 reads back 3.15
        // there, within 1e-6.
        assertEquals(3.15, stored.getJSONObject("destination").getJSONArray("geo").getDouble(1), 1e-6)
        // A successful booking is expected to clear the destination field.
        assertEquals("", activity.findViewById<EditText>(R.id.edtDestination).text.toString())
        waitFor(what = "bookings badge") { activity.findViewById<TextView>(R.id.tv_book_number).text == "1" }
        assertEquals(View.VISIBLE, home.visibility)

        val changes = listOf("confirmed" to JSONObject().put("driverFirstName", "Ann"), "updateBooking" to JSONObject().put("plateNumber", "AB 123"), "editBooking" to JSONObject().put("note", "Gate 3"))
        // Each event carries the bookId both at the top level and inside info, with status 1, and
        // is pushed to the signed-in user.
        changes.forEach { (event, info) -> Stand.push(event, JSONObject().put("bookId", bookId).put("info", info.put("bookId", bookId).put("status", 1)), repository.userInfo!!.userId) }
        // Waits on the note, which is the last of the three pushed changes.
        waitFor(what = "pushes stored") { repository.getBook(bookId)?.note == "Gate 3" }
        repository.getBook(bookId)!!.let {
            // The pushed driver name, plate and note must be merged into the stored booking
            // without losing its pickup, destination or vehicle type.
            assertEquals(listOf("Ann", "AB 123", 3.139, 3.15, "Sedan"), listOf(it.driverFirstName, it.plateNumber, it.pickup!!.latLng.latitude, it.destination!!.latLng.latitude, it.vehicleTypeRequest))
        }
    }

    @Test
    fun formSavesListsEditsAndRemovesAFavouritePlaceAndOpensTripOptionsWhoseFlightGoesWithTheBooking() {
        val repository = signedIn()
        val activity = open(HomeActivity::class.java).get()
        val promoText = activity.findViewById<TextView>(R.id.tvPromo)
        // Reads the user's saved places from the backend state afresh on every call.
        fun places() = Stand.state().getJSONObject("users").getJSONObject(repository.userInfo!!.userId!!).getJSONArray("places")
        // A place save, edit or delete is detected by the places-updated message appearing in the
        // promo text view.
        fun updated() = waitFor(what = "places updated") { promoText.text == activity.getString(R.string.uie_places_updated) }
        // Clears the message first so the next updated() wait cannot match an earlier message,
        // then opens the chooser, checks its first row and opens the place detail it starts.
        fun chosenPlace(item: String): PlaceDetailActivity {
            promoText.text = ""
            activity.findViewById<Button>(R.id.btnPlaces).performClick()
            waitFor(what = "places listed") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
            val chooser = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals(item, chooser.listView.adapter.getItem(0))
            chooser.listView.performItemClick(null, 0, 0)
            return open(PlaceDetailActivity::class.java, started(PlaceDetailActivity::class.java)).get()
        }
        activity.findViewById<Button>(R.id.btnPlaces).performClick()
        // With no saved places, the button only shows the no-place message and opens no chooser.
        waitFor(what = "no place") { promoText.text == activity.getString(R.string.uie_no_place) }
        activity.findViewById<EditText>(R.id.edtPickup).setText("3.139000,101.686900")
        activity.findViewById<EditText>(R.id.edtDestination).setText("KL Sentral")
        // Saving from the form starts place detail with the destination text filled in as the
        // address.
        activity.findViewById<Button>(R.id.btnSavePlace).performClick()
        val place = open(PlaceDetailActivity::class.java, started(PlaceDetailActivity::class.java)).get()
        assertEquals("KL Sentral", place.findViewById<EditText>(R.id.edtPlaceAddress).text.toString())
        place.findViewById<EditText>(R.id.edtPlaceName).setText("Station")
        place.findViewById<Button>(R.id.btnPlaceSave).performClick()
        updated()

        val edited = chosenPlace("Station: KL Sentral")
        // A place that already exists opens with its delete button visible.
        assertEquals(View.VISIBLE, edited.findViewById<View>(R.id.btnPlaceDelete).visibility)
        assertEquals("Station", edited.findViewById<EditText>(R.id.edtPlaceName).text.toString())
        edited.findViewById<EditText>(R.id.edtPlaceName).setText("Central")
        edited.findViewById<Button>(R.id.btnPlaceSave).performClick()
        updated()
        // Editing the name replaces the place rather than adding a second one: the array holds one
        // entry named "Central".
        assertEquals(listOf(1, "Central"), listOf(places().length(), places().getJSONObject(0).getString("name")))
        chosenPlace("Central: KL Sentral").findViewById<Button>(R.id.btnPlaceDelete).performClick()
        updated()
        assertEquals(0, places().length())

        // The flight chosen on the options screen is expected to appear in the booking stored
        // after the form's book button is pressed.
        activity.findViewById<Button>(R.id.btnOptions).performClick()
        val options = open(OptionActivity::class.java, started(OptionActivity::class.java)).get()
        options.findViewById<EditText>(R.id.edtFlightNumber).setText("MH123")
        options.findViewById<Button>(R.id.btnFlightCheck).performClick()
        val flights = options.findViewById<ListView>(R.id.lvFlights)
        waitFor(what = "flights") { flights.adapter?.count == 1 }
        flights.performItemClick(null, 0, 0)
        activity.findViewById<Button>(R.id.btnBook).performClick()
        waitFor(what = "booked") { repository.hasOnActiveBook != null }
        assertEquals("MH123", Stand.state().getJSONObject("books").getJSONObject(repository.hasOnActiveBook!!).getString("flightNumber"))
    }

    @Test
    fun withoutPickupOrWithAPickupTheServerRefusesTheFormStays() {
        signedIn()
        val activity = open(HomeActivity::class.java).get()
        val pickup = activity.findViewById<EditText>(R.id.edtPickup)
        // Booking with an empty pickup stops on the client with an error set on the pickup field.
        activity.findViewById<Button>(R.id.btnBook).performClick()
        assertEquals(activity.getString(R.string.uie_enter_pickup), pickup.error)
        pickup.setText("Nowhere Street 404")
        activity.findViewById<Button>(R.id.btnBook).performClick()
        // The server refuses this address, and the refusal message is expected to be formatted
        // with the argument 0.
        val message = activity.getString(R.string.uie_book_failed, 0)
        waitFor(what = "refusal") { activity.findViewById<TextView>(R.id.tvPromo).text.toString() == message }
        // No screen is started and the home button is visible again, so the form stays usable.
        assertNull(startedActivity(activity))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btnHome).visibility)
    }

    @Test
    fun verifiedCustomerPromoIsAppliedOrAsksAnUnverifiedPassengerToVerify() {
        val repository = signedIn()
        // VIP20 is added for the user before the home screen opens, so it is on the server when
        // promos are checked.
        addPromo(repository, "VIP20")
        val activity = open(HomeActivity::class.java).get()
        val presenter = activity.getPresenter()!!
        val promoText = activity.findViewById<TextView>(R.id.tvPromo)
        // Both promos come from the promo helper with an amount of 20 USD, shown as "$20.00", and
        // only VIP20 is limited to verified customers.
        val promos = ListPromoResponse().apply { list = listOf(promo("SAVE5", false), promo("VIP20", true)) }
        // Setting the observable directly delivers the list as if it had been loaded. While mof is
        // off, no prompt is expected.
        presenter.listPromoObservable.value = promos
        assertTrue(ShadowDialog.getLatestDialog() !is AlertDialog)
        // Turning on mof in the fleet's general setting makes the verified-only promo prompt a
        // passenger who is not verified.
        repository.addUserInfo(repository.userInfo!!.apply { fleetInfo!!.generalSetting!!.mof = true })
        presenter.listPromoObservable.value = promos
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.warning_profile_not_verify, "$20.00"), prompt.findViewById<TextView>(android.R.id.message)!!.text.toString())
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the work the click posted, so the started activity can be
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ProfileEditActivity::class.java.name, startedActivity(activity))
        // Choosing to verify leaves no promo applied to the trip.
        assertNull(presenter.tripViewModel.promo)
        // With profileStatus set to 1, the same list is expected to apply VIP20 without a prompt.
        repository.addUserInfo(repository.userInfo!!.apply { profile!!.profileStatus = 1 })
        presenter.listPromoObservable.value = promos
        waitFor(what = "promo applied") { presenter.tripViewModel.promo != null }
        assertEquals("VIP20", presenter.tripViewModel.promo!!.promotionCode)
        assertEquals(activity.getString(R.string.uie_promo_applied, "VIP20", "$20.00"), promoText.text.toString())
    }

    @Test
    fun promoListChecksTheChosenCodeAndShowsWhyACodeIsRefusedUnlessAutomatic() {
        val repository = signedIn()
        val activity = open(HomeActivity::class.java).get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.content_frame) as NewBookFragment
        val promoText = activity.findViewById<TextView>(R.id.tvPromo)
        // The fragment's first promo list loads before RIDE7 is added, so it holds no promos.
        waitFor(what = "promo list") { fragment.listPromo != null }
        addPromo(repository, "RIDE7")
        activity.findViewById<Button>(R.id.btnPromo).performClick()
        // Pressing promo with the empty list shows the no-promo message at once, and the list is
        // then expected to load again with one entry.
        assertEquals(activity.getString(R.string.uie_no_promo), promoText.text.toString())
        waitFor(what = "promo list again") { fragment.listPromo?.size == 1 }
        activity.findViewById<Button>(R.id.btnPromo).performClick()
        val chooser = ShadowDialog.getLatestDialog() as AlertDialog
        // Rows read code and amount, and RIDE7 is expected as "$7.00".
        assertEquals("RIDE7: $7.00", chooser.listView.adapter.getItem(0))
        chooser.listView.performItemClick(null, 0, 0)
        waitFor(what = "applied") { fragment.presenter!!.tripViewModel.promo != null }
        assertEquals(activity.getString(R.string.uie_promo_applied, "RIDE7", "$7.00"), promoText.text.toString())
        // Checking a code the server does not accept shows the invalid message and clears the
        // applied promo.
        fragment.checkPromo(promo("NOPE9", false))
        val refused = activity.getString(R.string.error_promo_invalid)
        waitFor(what = "refusal") { promoText.text.toString() == refused }
        assertNull(fragment.presenter!!.tripViewModel.promo)
        promoText.text = ""
        // With callPromoAuto set, a refusal shows no message, and the flag is expected to be reset
        // when the answer arrives, which the wait below detects.
        fragment.callPromoAuto = true
        fragment.checkPromo(promo("NOPE9", true))
        waitFor(what = "auto check answered") { !fragment.callPromoAuto }
        assertEquals("", promoText.text.toString())
    }
}

/**
 * Builds a Promo by writing JSON and parsing it with Gson, so fields are filled by their JSON
 * names. Every promo is of type Amount worth "20" in USD, the value shown as $20.00 elsewhere.
 */
private fun promo(code: String, verified: Boolean): Promo = Gson().fromJson(JSONObject().put("promotionCode", code).put("type", "Amount")
        .put("applyVerifiedCustomers", verified).put("valueByCurrencies", org.json.JSONArray().put(JSONObject().put("currencyISO", "USD").put("value", "20"))).toString(), Promo::class.java)

private fun addPromo(repository: Repository, code: String) {
    // Adds the code through the repository for the signed-in user's fleet, then blocks until the
    // returned answer reports isCompleted.
    val answer = repository.addPromoCode(JSONObject().put("fleetId", repository.fleetId).put("userId", repository.userInfo!!.userId).put("promoCode", code))
    waitFor(what = "promo added") { answer.isCompleted }
}

/** Signs in and lets the launcher go on to profile edit, as a new passenger's does, so later starts are this test's. */
private fun signedIn() = signIn().also {
    // Each nextStartedActivity call removes one recorded start, so polling until profile edit
    // appears also empties those earlier starts from the queue.
    waitFor(what = "profile edit after sign-in") {
        shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.component?.className == ProfileEditActivity::class.java.name
    }
}
