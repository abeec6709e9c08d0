/*
 * Lets the passenger enter a referral code for the view model to check. The answer comes back as a
 * success event, or as a failure event that carries a code, and each becomes a message in
 * tvReferralMessage. The reward line is built once, when the screen is created.
 */
package com.ralvalix.pegasus.ui.referral

import android.os.Bundle
import androidx.lifecycle.Observer
import com.mivitra.lib.library.util.NumberUtils
import com.ralvalix.pegasus.AppActivity2
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.util.addOnClick
import com.ralvalix.pegasus.util.bindLoading
import kotlinx.android.synthetic.main.referral_act.*
import java.util.Locale

/** Applies a referral code and shows the first-package reward. */
class ReferralActivity : AppActivity2<ReferralViewModel>() {

    override fun getViewModel(): Class<ReferralViewModel> = ReferralViewModel::class.java
    override fun getDefaultLayout(): Int = R.layout.referral_act

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val presenter = getPresenter()!!
        bindLoading(presenter, tvReferralMessage)
        tvReferralReward.text = presenter.getFirstPackagePass()?.let {
            // A "percent" type, in any letter case, is shown as a whole percentage, so 15.4
            // becomes "15%". Any other type is shown as an amount rounded for its currency. With
            // no first-package pass the line is left empty.
            val percent = it.type.equals("percent", true)
            getString(R.string.uig_referral_reward,
                    if (percent) String.format(Locale.US, "%.0f%%", it.value) else NumberUtils.roundNumber(it.currencyISO, it.value))
        } ?: ""
        presenter.referralSuccessObserver.observe(this, Observer { tvReferralMessage.setText(R.string.uig_referral_applied) })
        presenter.referralFailureObserver.observe(this, Observer {
            // Failure codes 1, 2 and 3 each have their own message. Any other code falls back to
            // the generic server error.
            tvReferralMessage.setText(when (it) {
                1 -> R.string.uig_referral_invalid
                2 -> R.string.uig_referral_driver_inactive
                3 -> R.string.uig_referral_inactive
                else -> R.string.error_server_unavailable
            })
        })
        btnReferralApply.addOnClick {
            // A blank or whitespace-only code is rejected here and never reaches the view model.
            val code = edtReferralCode.text.toString().trim()
            if (code.isEmpty()) tvReferralMessage.setText(R.string.uig_referral_invalid) else presenter.checkReferralCode(code)
        }
    }
}
