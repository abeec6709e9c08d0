/*
 * Runs the wallet top-up flow under Robolectric. signIn gives a Repository, and topup stores a
 * card through it, opens WalletActivity, follows its Top-up button into TopupActivity, picks a
 * preset and the first payment method, and presses Top up now. One test follows an accepted card
 * to Stand's stored balance and the history list. The other follows a refused card and then a
 * gCash payment through ThirdPartyActivity, whose result is passed back to the top-up screen.
 */
package com.ralvalix.pegasus.ui.wallet

import android.app.Activity
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.Stand
import com.ralvalix.pegasus.data.network.response.TopUpResponse
import com.ralvalix.pegasus.data.source.Repository
import com.ralvalix.pegasus.open
import com.ralvalix.pegasus.signIn
import com.ralvalix.pegasus.started
import com.ralvalix.pegasus.ui.third_party.ThirdPartyActivity
import com.ralvalix.pegasus.ui.wallet.topup.TopupActivity
import com.ralvalix.pegasus.ui.wallet.transaction_history.TransactionHistoryActivity
import com.ralvalix.pegasus.waitFor
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WalletActivityTest {
    /**
     * Stores a card and stops the test unless the return code is 1. The holder and expiry are
     * fixed, so only the number decides how the later payment goes.
     */
    private fun addCard(repo: Repository, number: String) {
        val d = repo.createCreditCard(JSONObject().put("cardNumber", number).put("cardHolder", "Tc Test").put("expiredDate", "12/30"))
        // The deferred result is awaited only after it reports completion, so runBlocking just
        // reads a finished value.
        waitFor(what = "card") { d.isCompleted }
        assertEquals(1, runBlocking { d.await() }.returnCode)
    }

    private fun topup(repo: Repository, card: String, preset: Int): TopupActivity {
        addCard(repo, card)
        val wallet = open(WalletActivity::class.java).get()
        waitFor(what = "balance") { wallet.findViewById<TextView>(R.id.tvWalletBalance).text.contains("0.00") }
        wallet.findViewById<Button>(R.id.btnWalletTopup).performClick()
        // started yields the Intent the wallet just launched. Building TopupActivity from it keeps
        // any extras the wallet put in.
        val activity = open(TopupActivity::class.java, started(TopupActivity::class.java)).get()
        assertTrue(activity.findViewById<TextView>(R.id.tvTopupBalance).text.contains("0.00"))
        val presets = activity.findViewById<LinearLayout>(R.id.llTopupPresets)
        val methods = activity.findViewById<RadioGroup>(R.id.rgTopupMethods)
        // Clicking before four preset buttons and at least one payment option exist would reach
        // missing children. In the tests below, preset 1 fills 20.00 and preset 0 leads to 10.00.
        waitFor(what = "presets and cards") { presets.childCount == 4 && methods.childCount > 0 }
        presets.getChildAt(preset).performClick()
        (methods.getChildAt(0) as RadioButton).performClick()
        activity.findViewById<Button>(R.id.btnTopupNow).performClick()
        return activity
    }

    @After
    fun reset() {
        // Removes the fleet entry that the second test adds, so its gCash option does not reach
        // later tests.
        Stand.set(JSONObject().put("fleetById", JSONObject.NULL))
    }

    @Test
    fun topUpWithStoredCardRaisesBalanceAndShowsInHistory() {
        val repo = signIn()
        val activity = topup(repo, "4111111111111111", 1)
        assertEquals("20.00", activity.findViewById<EditText>(R.id.edtTopupAmount).text.toString())
        val message = activity.findViewById<TextView>(R.id.tvTopupMessage)
        waitFor(what = "top-up done") { message.text == activity.getString(R.string.uig_topup_done) }
        waitFor(what = "new balance") { activity.findViewById<TextView>(R.id.tvTopupBalance).text.contains("20.00") }
        // Checks the balance that Stand keeps for the signed-in user, with no tolerance: 0 plus
        // the 20.00 preset is exactly 20.0.
        assertEquals(20.0, Stand.state().getJSONObject("users").getJSONObject(repo.userInfo!!.userId).getDouble("balance"), 0.0)
        val history = open(TransactionHistoryActivity::class.java).get().findViewById<ListView>(R.id.lvHistory)
        // Exactly one row is expected, from the single top-up above.
        waitFor(what = "history") { history.adapter.count == 1 }
        val row = history.adapter.getItem(0) as String
        assertTrue(row, row.contains("Top-up by credit") && row.contains("20.00"))
    }

    @Test
    fun declinedCardShowsFailureAndThirdPartyPagePaysAndCloses() {
        val repo = signIn()
        // Must happen before topup opens the screens, so the method list already holds an active
        // gCash entry for this fleet.
        Stand.set(JSONObject().put("fleetById", JSONObject().put(repo.fleetId, JSONObject()
                .put("extraPaymentMethods", JSONArray().put(JSONObject().put("type", "gCash").put("isActive", true))))))
        val activity = topup(repo, "4000000000000002", 0)
        val message = activity.findViewById<TextView>(R.id.tvTopupMessage)
        waitFor(what = "refusal") { message.text == activity.getString(R.string.uig_topup_failed) }
        val methods = activity.findViewById<RadioGroup>(R.id.rgTopupMethods)
        // The extra method is expected after the stored card, so it is the last child.
        val gCash = methods.getChildAt(methods.childCount - 1) as RadioButton
        assertEquals("gCash", gCash.text.toString())
        gCash.performClick()
        activity.findViewById<Button>(R.id.btnTopupNow).performClick()
        val next = started(ThirdPartyActivity::class.java)
        val page = open(ThirdPartyActivity::class.java, next).get()
        val web = page.findViewById<WebView>(R.id.wvThirdParty)
        val response = next.getSerializableExtra(ThirdPartyActivity.EXTRA_RESPONSE) as TopUpResponse.Response
        assertEquals(response.url, shadowOf(web).lastLoadedUrl)
        // Requests the payment URL directly with redirects off, so only that one call is made. The
        // response is closed unread.
        OkHttpClient.Builder().followRedirects(false).build().newCall(Request.Builder().url(response.url!!).build()).execute().close()
        val back = Uri.parse(response.returnUrl)
        // Hands the return URL to the page's WebViewClient as a redirected main-frame GET. A true
        // result means the page handles the URL itself rather than loading it, and the page must
        // then be finishing with RESULT_OK.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
            override fun getUrl() = back
            override fun isForMainFrame() = true
            override fun isRedirect() = true
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }))
        assertTrue(page.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(page).resultCode)
        // Robolectric does not deliver the finished page's result on its own, so it is passed to
        // TopupActivity by hand. Preset 0 should then show 10.00.
        shadowOf(activity).receiveResult(next, Activity.RESULT_OK, null)
        waitFor(what = "paid balance") { activity.findViewById<TextView>(R.id.tvTopupBalance).text.contains("10.00") }
    }
}
