/*
 * Lets the profile edit screen read repository settings and submit profile changes.
 * processUpdateProfile can first upload an IC image as a multipart "img" part, then calls
 * updateProfile with the JSON queries whether that upload succeeded or failed. The upload outcome
 * is kept in isUploadFailed and the verification flag in isUserValidMalay, both set before
 * updateProfile runs and read in its callbacks. Both outcomes are merged into one code on
 * updateProfileObservable.
 */
package com.ralvalix.pegasus.ui.profile.edit

import androidx.lifecycle.viewModelScope
import com.ralvalix.pegasus.AppViewModel
import com.ralvalix.pegasus.data.model.ReferralResponse
import com.ralvalix.pegasus.data.model.user.UserInfo
import com.ralvalix.pegasus.util.networkBoundResource
import com.ralvalix.pegasus.util.networkBoundResource2
import com.mivitra.lib.library.SingleLiveEvent
import java.io.File
import javax.inject.Inject
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.json.JSONObject

class ProfileEditViewModel @Inject constructor() : AppViewModel() {

    val updateProfileObservable = SingleLiveEvent<Int>() // 1: success, 2: upload failed, 3: upload and update failed, 4: update failed
    /**
     * Reset on every processUpdateProfile call before updateProfile runs, so each result code
     * reflects only the latest upload attempt.
     */
    private var isUploadFailed = false
    private var isUserValidMalay = false

    fun getTipDefault(): Int {
        return repository.tip
    }

    fun getAllowICImage(): Boolean {
        return repository.allowICImage
    }

    fun isOptionalEmail(): Boolean {
        return repository.isOptionalEmail
    }

    fun getRequireGender(): Boolean {
        return repository.requireGender
    }

    fun getRequireIC(): Boolean {
        return repository.requireIC
    }

    fun getRequireICImage(): Boolean {
        return repository.requireICImage
    }

    /**
     * Requires repository.userInfo to be set, since the !! throws otherwise.
     */
    fun getUserInfo(): UserInfo {
        return repository.userInfo!!
    }

    fun getImageUrl(): String {
        return repository.imageUrl
    }

    fun isReferralActive(): Boolean {
        return repository.isReferralActive
    }

    fun getReferral(): ReferralResponse? {
        return repository.referralResponse
    }

    fun isMOFOn(): Boolean {
        return repository.isMOFOn
    }

    fun processUpdateProfile(file: File?, queries: JSONObject, isVerifyMalay: Boolean) {
        // Kept so that updateProfile's success callback can set the returned profile's status to
        // 1.
        isUserValidMalay = isVerifyMalay
        if (file != null) {
            val requestBody = RequestBody.create(MediaType.parse("image/png"), file)
            val multiPartBody = MultipartBody.Part.createFormData("img", file.name, requestBody)
            val name = RequestBody.create(MediaType.parse("text/plain"), "image-type")
            showLoading()
            networkBoundResource2(
                viewModelScope,
                { repository.updateNationalICImage(multiPartBody, name) },
                {
                    isUploadFailed = false
                    // Stores the returned image URL in the repository before the profile update is
                    // sent.
                    repository.updateICImageDB(it.response?.url)
                    updateProfile(queries)
                }
            ) {
                // A failed upload still goes on to the profile update; only the final code
                // changes, from 1 to 2 or from 4 to 3.
                isUploadFailed = true
                updateProfile(queries)
            }
        } else {
            isUploadFailed = false
            updateProfile(queries)
        }
    }

    private fun updateProfile(params: JSONObject) {
        showLoading()
        networkBoundResource(
            viewModelScope,
            { repository.updateProfile(params) },
            {
                closeLoading()
                // Only return code 200 counts as success. For example, a failed upload followed by
                // a 500 reply emits 3.
                if (it.returnCode == 200) {
                    val editProfileResponse = it.response!!
                    editProfileResponse.editedProfile = true
                    if (isUserValidMalay) {
                        editProfileResponse.profile?.profileStatus = 1
                    }
                    // The edited response is written back to the repository before observers are
                    // told the update succeeded.
                    repository.updatePassengerInfo(editProfileResponse)
                    if (!isUploadFailed) {
                        updateProfileObservable.value = 1
                    } else {
                        updateProfileObservable.value = 2
                    }
                } else {
                    handleFailed()
                }
            }
        ) {
            handleFailed()
            closeLoading()
        }
    }

    private fun handleFailed() {
        // An upload failure plus an update failure gives 3, and an update failure alone gives 4.
        if (isUploadFailed) updateProfileObservable.value = 3
        else updateProfileObservable.value = 4
    }
}
