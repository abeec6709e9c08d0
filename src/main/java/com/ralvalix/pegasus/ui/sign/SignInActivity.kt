/*
 * The launch screen. A stored user is sent straight to Home. Otherwise the view model's
 * currentView picks which of four panels shows: welcome, phone, verify or country list. The
 * activity only renders observed state and sends clicks and text back to the view model. signIn is
 * used for both the code request and the code check. loginResult then either moves to Home,
 * profile edit or update, or shows an error.
 */
package com.ralvalix.pegasus.ui.sign

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import androidx.appcompat.widget.SearchView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.mivitra.lib.library.Country
import com.mivitra.lib.library.util.DeviceUtils
import com.ralvalix.pegasus.AppActivity2
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.ui.home.HomeActivity
import com.ralvalix.pegasus.ui.profile.edit.ProfileEditActivity
import com.ralvalix.pegasus.ui.term.TermActivity
import com.ralvalix.pegasus.ui.update.ForceUpdateWatcher
import com.ralvalix.pegasus.ui.update.UpdateActivity
import com.ralvalix.pegasus.util.addOnClick
import com.ralvalix.pegasus.util.closeProgress
import com.ralvalix.pegasus.util.gone
import com.ralvalix.pegasus.util.showProgress
import com.ralvalix.pegasus.util.visibility
import kotlinx.android.synthetic.main.sign_in_act.*

/** The launcher: welcome, phone and country, verify code; a stored user goes straight on to Home. */
class SignInActivity : AppActivity2<SignInViewModel>() {
    // This list is replaced in the same step as the list adapter, so a clicked position always
    // indexes the list being shown.
    private var countries: List<Country> = emptyList()

    override fun getViewModel(): Class<SignInViewModel> = SignInViewModel::class.java
    override fun getDefaultLayout(): Int = R.layout.sign_in_act

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered before the stored-user check, so forced updates and sign-outs are caught even
        // when the screen goes straight to Home.
        ForceUpdateWatcher.watch(this)
        val presenter = getPresenter()!!
        // The early return skips all observers and listeners, because this activity finishes at
        // once.
        if (presenter.repository.userInfo != null) {
            openHome()
            return
        }
        presenter.currentView.observe(this, Observer { showView(it) })
        presenter.countriesObserver.observe(this, Observer { list ->
            countries = list.orEmpty()
            lvCountry.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1,
                    countries.map { getString(R.string.uie_country_item, it.mName, "${it.mCountryCode}") })
        })
        presenter.countryObserver.observe(this, Observer { country ->
            btnCountry.text = country?.let { "${it.mCountryISO} +${it.mCountryCode}" } ?: ""
        })
        // Only the first entry of the phone value is copied into the field, and only when it is
        // present.
        presenter.phone.observe(this, Observer { if (it?.get(0) != null) edtPhone.setText(it[0]) })
        // A null result counts as 0, which loginResult reports as a connection error unless the
        // view model supplies a message.
        presenter.loginObserver.observe(this, Observer { loginResult(it ?: 0) })
        presenter.loader.observe(this, Observer { if (it == true) showProgress() else closeProgress() })
        presenter.error.observe(this, Observer { showError(getString(R.string.error_connection)) })

        btnStart.addOnClick { presenter.showPhoneView() }
        btnCountry.addOnClick { presenter.showCountryView() }
        lvCountry.setOnItemClickListener { _, _, position, _ -> presenter.onCountryClick(countries[position]) }
        svCountry.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean = false
            override fun onQueryTextChange(newText: String?): Boolean {
                presenter.onQueryTextChange(newText ?: "")
                return true
            }
        })
        btnSignIn.addOnClick { signIn(null) }
        btnVerify.addOnClick { signIn(edtCode.text.toString()) }
        // Opens TermActivity by explicit class, with a fixed URI that carries only a scheme as the
        // intent's data.
        tvTerms.addOnClick {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("com.apptaxi.pax.terms:"), this, TermActivity::class.java))
        }
        // The welcome panel is forced only on a fresh start. After recreation, the currentView
        // observer shows whatever panel the view model already holds.
        if (savedInstanceState == null) {
            presenter.showWelcomeView()
        }
        // A message passed in the intent, such as the text ForceUpdateWatcher sends with a
        // sign-out, is shown straight away.
        intent.getStringExtra(EXTRA_MESSAGE)?.let { showError(it) }
        // The permission is asked for on every creation while it is not granted. The answer is
        // passed on to the view model in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_PHONE_STATE), REQUEST_PHONE_STATE)
        }
    }

    private fun signIn(verifyCode: String?) {
        val presenter = getPresenter()!!
        // Without a chosen country the tap does nothing and shows nothing.
        if (presenter.countryObserver.value == null) return
        tvError.gone()
        // A null code asks for a verification code to be sent; the typed code checks it. The
        // device id and push token go with both calls.
        presenter.signIn(edtPhone.text.toString(), DeviceUtils.getDeviceId(this), presenter.repository.deviceToken, verifyCode)
    }

    // Each known view constant shows exactly one panel, and an unknown value hides all four. The
    // country search is cleared each time the list opens.
    private fun showView(view: Int?) {
        llWelcome.visibility = if (view == SignInViewModel.WELCOME_VIEW) View.VISIBLE else View.GONE
        llPhone.visibility = if (view == SignInViewModel.ENTERED_PHONE_VIEW) View.VISIBLE else View.GONE
        llVerify.visibility = if (view == SignInViewModel.VERIFY_CODE_VIEW) View.VISIBLE else View.GONE
        llCountry.visibility = if (view == SignInViewModel.LIST_COUNTRY_VIEW) View.VISIBLE else View.GONE
        if (view == SignInViewModel.LIST_COUNTRY_VIEW) svCountry.setQuery("", false)
    }

    // Codes 1, -4 and -5 each move to another screen and finish this one. Every other code shows
    // an error. A non-empty server message wins over the built-in text. For example, 14 with an
    // empty message shows the server-changed text, with 14 passed as its format argument.
    private fun loginResult(code: Int) {
        val presenter = getPresenter()!!
        when (code) {
            1 -> openHome()
            -4 -> {
                startActivity(Intent(this, ProfileEditActivity::class.java))
                finish()
            }
            -5 -> {
                startActivity(UpdateActivity.getIntent(this, presenter.packageId, presenter.whatIsNew))
                finish()
            }
            else -> showError(presenter.msg.takeUnless { it.isNullOrEmpty() } ?: getString(when (code) {
                -1, 0 -> R.string.error_connection
                3 -> R.string.uie_sign_in_duplicated
                14 -> R.string.uie_sign_in_server_changed
                else -> R.string.uie_sign_in_failed
            }, code))
        }
    }

    private fun showError(message: String) {
        tvError.text = message
        tvError.visibility()
    }

    private fun openHome() {
        startActivity(Intent(this, HomeActivity::class.java))
        finish()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_PHONE_STATE) {
            getPresenter()!!.onRequestPermissionsResult(this, permissions, grantResults)
        }
    }

    // The view model gets the back press first. Only when back() returns false does the activity
    // handle it normally.
    override fun onBackPressed() {
        if (!getPresenter()!!.back()) {
            super.onBackPressed()
        }
    }

    // Closes any progress dialog the loader observer left open before the activity is destroyed.
    override fun onDestroy() {
        closeProgress()
        super.onDestroy()
    }

    companion object {
        private const val REQUEST_PHONE_STATE = 1
        const val EXTRA_MESSAGE = "message"
    }
}
