package com.ralvalix.pegasus.ui.trip

import android.content.DialogInterface
import android.widget.Button
import android.widget.EditText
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
import com.ralvalix.pegasus.startedActivity
import com.ralvalix.pegasus.ui.book.detail.MyBookDetailActivity
import com.ralvalix.pegasus.ui.home.HomeActivity
import com.ralvalix.pegasus.ui.profile.edit.ProfileEditActivity
import com.ralvalix.pegasus.waitFor
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class NewBookFragmentTest {
    @Test
    fun bookingFromTheFormIsSentStoredAndOpensItsDetail() {
        val repository = signIn()
        val activity = open(HomeActivity::class.java).get()
        val pickup = activity.findViewById<EditText>(R.id.edtPickup)
        pickup.setText("3.139000,101.686900")
        pickup.onFocusChangeListener.onFocusChange(pickup, false)
        val near = activity.findViewById<TextView>(R.id.tvVehicleNear)
        waitFor(what = "vehicles near") { near.text.isNotEmpty() }
        assertEquals(activity.getString(R.string.uie_vehicles_near, "Sedan, Van"), near.text.toString())
        activity.findViewById<EditText>(R.id.edtDestination).setText("3.150000,101.700000")
        activity.findViewById<Button>(R.id.btnBook).performClick()
        var next: String? = null
        waitFor(what = "detail opened") { startedActivity(activity)?.also { next = it } == MyBookDetailActivity::class.java.name }
        val bookId = repository.hasOnActiveBook!!
        val stored = Stand.state().getJSONObject("books").getJSONObject(bookId)
        assertEquals(repository.userInfo!!.userId, stored.getString("userId"))
        assertEquals("Sedan", stored.getString("vehicleTypeRequest"))
        assertEquals(3.15, stored.getJSONObject("destination").getJSONArray("geo").getDouble(1), 1e-6)
        assertEquals("", activity.findViewById<EditText>(R.id.edtDestination).text.toString())
        waitFor(what = "bookings badge") { activity.findViewById<TextView>(R.id.tv_book_number).text == "1" }
    }

    @Test
    fun verifiedCustomerPromoIsAppliedOrAsksAnUnverifiedPassengerToVerify() {
        val repository = signIn()
        addPromo(repository, "VIP20")
        val activity = open(HomeActivity::class.java).get()
        val presenter = activity.getPresenter()!!
        val promoText = activity.findViewById<TextView>(R.id.tvPromo)
        val promos = ListPromoResponse().apply { list = listOf(promo("SAVE5", false), promo("VIP20", true)) }
        presenter.listPromoObservable.value = promos
        assertTrue(ShadowDialog.getLatestDialog() !is AlertDialog)
        repository.addUserInfo(repository.userInfo!!.apply { fleetInfo!!.generalSetting!!.mof = true })
        presenter.listPromoObservable.value = promos
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.warning_profile_not_verify, "$20.00"), prompt.findViewById<TextView>(android.R.id.message)!!.text.toString())
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(ProfileEditActivity::class.java.name, startedActivity(activity))
        assertNull(presenter.tripViewModel.promo)
        repository.addUserInfo(repository.userInfo!!.apply { profile!!.profileStatus = 1 })
        presenter.listPromoObservable.value = promos
        waitFor(what = "promo applied") { presenter.tripViewModel.promo != null }
        assertEquals("VIP20", presenter.tripViewModel.promo!!.promotionCode)
        assertEquals(activity.getString(R.string.uie_promo_applied, "VIP20", "$20.00"), promoText.text.toString())
    }

    @Test
    fun checkPromoShowsWhyACodeIsRefusedUnlessAppliedAutomatically() {
        signIn()
        val activity = open(HomeActivity::class.java).get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.content_frame) as NewBookFragment
        val promoText = activity.findViewById<TextView>(R.id.tvPromo)
        fragment.checkPromo(promo("NOPE9", false))
        val refused = activity.getString(R.string.error_promo_invalid)
        waitFor(what = "refusal") { promoText.text.toString() == refused }
        promoText.text = ""
        fragment.callPromoAuto = true
        fragment.checkPromo(promo("NOPE9", true))
        waitFor(what = "auto check answered") { !fragment.callPromoAuto }
        assertEquals("", promoText.text.toString())
        assertNull(fragment.presenter!!.tripViewModel.promo)
    }
}

private fun promo(code: String, verified: Boolean): Promo = Gson().fromJson(JSONObject().put("promotionCode", code).put("type", "Amount")
        .put("applyVerifiedCustomers", verified).put("valueByCurrencies", org.json.JSONArray().put(JSONObject().put("currencyISO", "USD").put("value", "20"))).toString(), Promo::class.java)

private fun addPromo(repository: Repository, code: String) = runBlocking {
    repository.addPromoCode(JSONObject().put("fleetId", repository.fleetId).put("userId", repository.userInfo!!.userId).put("promoCode", code)).await()
}
