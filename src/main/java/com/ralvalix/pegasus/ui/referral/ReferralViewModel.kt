/*
 * Sends a referral code to the repository and reports the result through two one-shot events: the
 * history response on success, or an integer failure kind. A loading indicator is shown before the
 * request and closed on either outcome.
 */
package com.ralvalix.pegasus.ui.referral

import androidx.lifecycle.viewModelScope
import com.ralvalix.pegasus.AppViewModel
import com.ralvalix.pegasus.data.model.APIErrorResponse
import com.ralvalix.pegasus.data.model.Passenger
import com.ralvalix.pegasus.data.model.ReferralHistoryResponse
import com.ralvalix.pegasus.data.model.ReferralResponse
import com.ralvalix.pegasus.util.networkBoundResource2
import com.mivitra.lib.library.SingleLiveEvent
import javax.inject.Inject

class ReferralViewModel

@Inject constructor(
) : AppViewModel() {

    // Reads the stored referral response and returns null when there is none or it has no first
    // package.
    fun getFirstPackagePass(): Passenger? {
        return repository.getReferralResponse()?.firstPackage?.passenger
    }

    val referralSuccessObserver = SingleLiveEvent<ReferralHistoryResponse>()
    val referralFailureObserver = SingleLiveEvent<Int>() // 0: normal, 1: invalid Code, 2: driver, 3: inactive

    fun checkReferralCode(code: String) {
        showLoading()
        val data = HashMap<String, Any>()
        data.put("code", code)
        // On success, the response is stored in the repository before observers are notified.
        viewModelScope.networkBoundResource2(
            fetch = {repository.checkReferralCode(data)},
            onFetchSuccess = {
                closeLoading()
                repository.updateReferralInfo(it)
                referralSuccessObserver.value = it
            },
            onFetchFailed = {
                closeLoading()
                if (it is APIErrorResponse) {
                    // Maps API error codes to failure kinds, and any unknown code becomes 0. An
                    // inactive referral also stores a ReferralResponse built with false.
                    when(it.code) {
                        "ReferralInactive" -> {
                            referralFailureObserver.value = 3
                            repository.updateReferralSetting(ReferralResponse(false))
                        }
                        "CodeNotFound","CodeAlreadyExists" -> referralFailureObserver.value = 1
                        "DriverInactive" -> referralFailureObserver.value = 2
                        else -> referralFailureObserver.value = 0
                    }

                } else {
                    // Errors that are not API error responses count as the normal failure kind 0.
                    referralFailureObserver.value = 0
                }
            }
        )
    }

}
