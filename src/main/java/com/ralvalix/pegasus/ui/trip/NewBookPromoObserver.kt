/*
 * Handles a new promo list for NewBookFragment: it stores the list on the fragment and, when
 * isMOFOn is true, takes the first promo meant for verified customers. If the profile status is 0,
 * a confirm dialog offers to verify the profile. Otherwise callPromoAuto is set and that promo is
 * checked automatically.
 */
package com.ralvalix.pegasus.ui.trip

import androidx.lifecycle.Observer

import com.ralvalix.pegasus.data.network.response.ListPromoResponse
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.util.showMessageConfirm

internal class NewBookPromoObserver(private val owner: NewBookFragment) : Observer<ListPromoResponse> {
    override fun onChanged(t: ListPromoResponse?) {
        // A null emission throws here because of the non-null assertion.
        owner.listPromo = t!!.list
        if (owner.presenter!!.isMOFOn && owner.listPromo != null) {
            val verifiedCustomer = owner.listPromo?.filter { promo ->
                promo.applyVerifiedCustomers == true
            }
            verifiedCustomer?.let {
                if (it.size > 0) {
                    val profileStatus = owner.presenter!!.userInfo?.profile?.profileStatus
                    // A null profile status does not block the promo and falls through to the
                    // automatic check.
                    if (profileStatus != null && profileStatus == 0) {
                        val desc = verifiedCustomer[0].allValue
                        owner.activity?.let { act ->
                            showMessageConfirm(act, owner.getString(R.string.warning_profile_not_verify, desc),
                                    R.string.later,
                                    R.string.verify, NoActionCallback(),
                                    VerifyProfileCallback(owner))
                        }
                        return
                    }
                    owner.callPromoAuto = true
                    owner.checkPromo(verifiedCustomer[0])
                }
            }
        }
    }
}
