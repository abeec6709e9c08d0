/*
 * Shows the passenger's profile and offers profile editing, a default tip, corporate traveller
 * info, switching to another provider fleet, and log out. showInfo refills the views from the
 * presenter on every resume, so changes made on the edit screen appear on return, and again after
 * a successful switch. Network results arrive through presenter observables; switch results close
 * the progress dialog and write to tvProfileMessage.
 */
package com.ralvalix.pegasus.ui.profile

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.lifecycle.Observer
import com.ralvalix.pegasus.AppActivity2
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.data.model.AvisFleetModel
import com.ralvalix.pegasus.data.model.CorporateInfo
import com.ralvalix.pegasus.ui.profile.edit.ProfileEditActivity
import com.ralvalix.pegasus.ui.sign.SignInActivity
import com.ralvalix.pegasus.util.addOnClick
import com.ralvalix.pegasus.util.bindLoading
import com.ralvalix.pegasus.util.closeProgress
import com.ralvalix.pegasus.util.gone
import kotlinx.android.synthetic.main.profile_act.*

/** The passenger's profile: info, default tip, corporate traveller, providers, log out. */
class ProfileActivity : AppActivity2<ProfileViewModel>() {

    override fun getViewModel(): Class<ProfileViewModel> = ProfileViewModel::class.java
    override fun getDefaultLayout(): Int = R.layout.profile_act

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val presenter = getPresenter()!!
        bindLoading(presenter, tvProfileMessage)
        // Sign-in opens in a new, cleared task, so back cannot return to the signed-in screens.
        presenter.getLogoutObservable().observe(this, Observer {
            startActivity(Intent(this, SignInActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            finish()
        })
        presenter.getUpdateTipObservable().observe(this, Observer {
            // A null result means the tip update failed.
            tvProfileMessage.setText(if (it == null) R.string.uig_tip_failed else R.string.uig_tip_saved)
        })
        presenter.getTravelerInfoObservable().observe(this, Observer { showCorporate(it?.corporateInfo) })
        // A removed traveller hides the corporate line.
        presenter.getTravelerIsRemovedObservable().observe(this, Observer { tvProfileCorporate.gone() })
        presenter.getGroupObservable().observe(this, Observer { showProviders(it.orEmpty()) })
        presenter.registerObserver.observe(this, Observer {
            closeProgress()
            // The error code goes into the message, with 0 when none is given.
            tvProfileMessage.text = getString(R.string.uig_switch_failed, it ?: 0)
        })
        presenter.registerMsgObserver.observe(this, Observer {
            closeProgress()
            tvProfileMessage.text = it
        })
        presenter.switchOkObserver.observe(this, Observer {
            closeProgress()
            tvProfileMessage.setText(R.string.uig_switch_done)
            showInfo()
        })
        btnProfileEdit.addOnClick { startActivity(Intent(this, ProfileEditActivity::class.java)) }
        // Non-numeric tip input is ignored without a message.
        btnProfileTip.addOnClick { edtProfileTip.text.toString().toIntOrNull()?.let { presenter.updateTipToServer(it) } }
        btnProfileLogout.addOnClick { presenter.logout(this) }
        // Traveller info is fetched only when the corporate line is shown.
        if (presenter.isShowCorporate) presenter.getTravellerInfo()
        presenter.getGroupByAppId()
    }

    override fun onResume() {
        super.onResume()
        showInfo()
    }

    private fun showInfo() {
        val presenter = getPresenter()!!
        val user = presenter.userInfo
        // Null name parts are dropped, so a lone first name has no trailing space.
        tvProfileName.text = listOfNotNull(user?.firstName, user?.lastName).joinToString(" ")
        tvProfilePhone.text = user?.phoneFormat?.let { "${it.country} ${it.number}" } ?: ""
        tvProfileEmail.text = user?.email ?: ""
        tvProfileFleet.text = presenter.fleetName ?: ""
        llProfileTip.visibility = if (presenter.isTipActive) View.VISIBLE else View.GONE
        // Overwrites the tip field on every resume, discarding unsaved input.
        edtProfileTip.setText(presenter.tip.toString())
        tvProfileCorporate.visibility = if (presenter.isShowCorporate) View.VISIBLE else View.GONE
    }

    private fun showCorporate(info: CorporateInfo?) {
        tvProfileCorporate.text = info?.let { getString(R.string.uig_corporate, it.name ?: "", it.corpId ?: "") } ?: ""
    }

    private fun showProviders(fleets: List<AvisFleetModel>) {
        val presenter = getPresenter()!!
        // Cleared first so repeated results do not duplicate the buttons.
        llProfileProviders.removeAllViews()
        fleets.forEach { fleet ->
            llProfileProviders.addView(Button(this).apply {
                // Falls back to the fleet id when the fleet has no name.
                text = fleet.name ?: fleet.fleetId
                // The current fleet's button is disabled, since switching to it would do nothing.
                isEnabled = fleet.fleetId != presenter.fleetId
                // A fleet without an id makes a button that does nothing.
                addOnClick { fleet.fleetId?.let { presenter.switchProvider(this@ProfileActivity, it) } }
            })
        }
    }
}
