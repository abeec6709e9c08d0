/*
 * Backs the profile screen by exposing user, tip, corporate and fleet values read from the
 * repository, and by running the network actions behind logout, tip updates, traveler info, group
 * listing and switching fleets. Each network action calls showLoading first, then hands a request
 * lambda and result callbacks to networkBoundResource or networkBoundResource2, and reports
 * outcomes through single-shot observables. Switching fleets is a chain: switchProvider asks the
 * server to switch, then updates the fleet and client ids, and then calls register to log in
 * again. Login failures go to handleCode, which turns return codes into events for
 * registerObserver or registerMsgObserver.
 */
package com.ralvalix.pegasus.ui.profile

import android.content.Context

import androidx.lifecycle.viewModelScope

import com.google.firebase.messaging.FirebaseMessaging
import com.ralvalix.pegasus.AppViewModel
import com.ralvalix.pegasus.data.model.AvisFleetModel
import com.ralvalix.pegasus.data.model.fleet.FleetInfo
import com.ralvalix.pegasus.data.model.user.UserInfo
import com.ralvalix.pegasus.data.network.response.SignInResponse
import com.ralvalix.pegasus.data.network.response.TravelerInfoResponse
import com.ralvalix.pegasus.util.networkBoundResource
import com.ralvalix.pegasus.util.networkBoundResource2
import com.mivitra.lib.BuildConfig
import com.mivitra.lib.library.SingleLiveEvent

import javax.inject.Inject

import org.json.JSONObject

import retrofit2.HttpException

class ProfileViewModel @Inject constructor() : AppViewModel() {
    /**
     * Fires with a null payload because only the logout event itself matters to observers.
     */
    private val logoutObservable = SingleLiveEvent<Void>()
    private val updateTipObservable = SingleLiveEvent<Int>()
    private val travelerInfoObservable = SingleLiveEvent<TravelerInfoResponse>()
    private val travelerIsRemovedObservable = SingleLiveEvent<Int>()
    private val groupObservable = SingleLiveEvent<List<AvisFleetModel>>()
    /**
     * Receives the return codes that the UI must react to, both from a rejected switch and from
     * login errors in handleCode.
     */
    val registerObserver = SingleLiveEvent<Int>()
    val registerMsgObserver = SingleLiveEvent<String>()
    val switchOkObserver = SingleLiveEvent<Boolean>()

    /**
     * Holds the message of the last login error passed to handleCode, so it can be read alongside
     * registerObserver's code.
     */
    var msg: String? = null

    fun getLogoutObservable(): SingleLiveEvent<Void> {
        return logoutObservable
    }

    fun getUpdateTipObservable(): SingleLiveEvent<Int> {
        return updateTipObservable
    }

    fun getTravelerIsRemovedObservable(): SingleLiveEvent<Int> {
        return travelerIsRemovedObservable
    }

    fun getTravelerInfoObservable(): SingleLiveEvent<TravelerInfoResponse> {
        return travelerInfoObservable
    }

    fun getGroupObservable(): SingleLiveEvent<List<AvisFleetModel>> {
        return groupObservable
    }

    val userInfo: UserInfo?
        get() = repository.userInfo

    /**
     * Sends an empty JSON body. The inbox topic name is built from fleetId before clearAllUserInfo
     * runs in the same block, so it uses the current fleet.
     */
    fun logout(context: Context) {
        showLoading()
        val obj = JSONObject()
        networkBoundResource(viewModelScope, {
            repository.logoutAsync(obj)
        }, {
            closeLoading()
            repository.disconnect()
            logoutObservable.value = null
        }, {
            // unsubscribe topic inbox
            FirebaseMessaging.getInstance().unsubscribeFromTopic("$fleetId" + "_inbox_p")
                    .addOnCompleteListener { }.addOnFailureListener { }
            repository.clearAllUserInfo(context)
        }, {
            showLoadingError()
        })
    }

    val tip: Int
        get() = repository.tip

    fun updateTipToServer(tip: Int) {
        showLoading()
        val map = HashMap<String, Any>()
        // The tip is sent under the "tips" key, and the local value changes only after the server
        // accepts it.
        map["tips"] = tip
        networkBoundResource2(viewModelScope, {
            repository.updateTipToServer(map)
        }, {
            closeLoading()
            repository.updateTip(tip)
            updateTipObservable.value = tip
        }, null, {
            showLoadingError()
            // The error path calls call() with no value, so observers get an event with no tip,
            // unlike the Int sent on success.
            updateTipObservable.call()
        })
    }

    val isTipActive: Boolean
        get() = repository.isTipActive

    val corporateId: String
        get() = repository.corporateId

    fun getTravellerInfo() {
        showLoading()
        networkBoundResource2(viewModelScope, {
            repository.getTravelerInfo()
        }, {
            closeLoading()
            travelerInfoObservable.value = it
        }, {
            // Needs passengerInfo, its corporateId and corporateInfo in the response, because the
            // non-null assertions throw if any of them is null.
            repository.updateCorporateId(it.passengerInfo!!.corporateId!!, it.corporateInfo!!.status)
        }, { t ->
            closeLoading()
            if (t is HttpException) {
                // A 404 is treated as the traveler being removed: observers get 404 and the local
                // corporate data is dropped. Other HTTP codes and non-HTTP errors only show the
                // generic error, and loading is already closed before the branch.
                if (t.code() == 404) {
                    travelerIsRemovedObservable.value = 404
                    // hidden corporate
                    repository.removeCorporate()
                } else {
                    showLoadingError()
                }
            } else {
                showLoadingError()
            }
        })
    }

    fun getGroupByAppId() {
        showLoading()
        networkBoundResource2(viewModelScope, {
            repository.getGroupByApp()
        }, {
            closeLoading()
            groupObservable.value = it
        }, null, {
            showLoadingError()
            groupObservable.call()
        })
    }

    val isShowCorporate: Boolean
        get() = repository.isShowCorporate
    val syncPaxModel: FleetInfo.SyncPaxProfile?
        get() = repository.modelSyncProfile
    val fleetName: String?
        get() = repository.fleetName
    val fleetId: String
        get() = repository.fleetId

    fun switchProvider(context: Context, newFleetId: String) {
        showLoading()
        val userInfo = repository.userInfo
        userInfo?.let {
            val obj = it.getUserLogin(context, newFleetId)
            // Records the current fleetId as switchFrom, read before updateFleetId replaces it on
            // success.
            obj.put("switchFrom", fleetId)
            networkBoundResource(viewModelScope, {
                repository.switchProvider(obj)
            }, {
                val response = it
                // Only returnCode 1 continues the switch; any other code goes straight to
                // registerObserver.
                if (response.returnCode == 1) {
                    // update fleetId & clientId
                    repository.updateFleetId(newFleetId)
                    // Must run after updateFleetId, because updateClientId reads fleetId from the
                    // repository to build the new id.
                    updateClientId()
                    // re-register with the new fleet
                    register(context, newFleetId)
                } else {
                    registerObserver.value = response.returnCode
                }
            }, null, {
                showLoadingError()
            })
        }
    }

    // update clientId
    private fun updateClientId() {
        var clientId = "${fleetId}_p"
        // The subject is the constant "apptaxi", which matches no branch, so clientId keeps its
        // default; for example, fleetId "f1" gives "f1_p".
        when ("apptaxi") {
            "abgplus" -> clientId = "abgplus_${fleetId}_p"
            "myrideplus" -> clientId = "myrideplus_${fleetId}_p"
            "paxplus" -> clientId = "paxplus_${fleetId}_p"
            "avis" -> clientId = "avisplus_${fleetId}_p"
            "gojo" -> clientId = "gojoplus_${fleetId}_p"
            "pegasuspax" -> clientId = "pegasusplus_${fleetId}_p"
            "avisdemo" -> clientId = "avisplusdemo_${fleetId}_p"
        }

        repository.updateClientId(clientId)
    }

    fun register(context: Context, newFleetId: String) {
        val userInfo = repository.userInfo
        userInfo?.let {
            val obj = it.getUserLogin(context, newFleetId)
            // The login object is built before repository.reset(), so it comes from the user info
            // read beforehand.
            repository.reset()
            repository.login(obj, object : SignInResponse.Listener {
                override fun onSuccess(currentRev: String) {
                    switchOkObserver.value = true
                }

                override fun onError(response: SignInResponse) {
                    handleCode(response)
                }
            })
        }
    }

    private fun handleCode(response: SignInResponse) {
        msg = response.msg
        val returnCode = response.returnCode
        // Codes -1, 0, 6 and 12 are forwarded as codes, code 10 forwards the server message, and
        // code 14 also disconnects first. Any other code updates no observer, although msg has
        // already been set.
        if (returnCode == -1
                || returnCode == 0
                || returnCode == 6
                || returnCode == 12) {
            registerObserver.value = returnCode
        } else if (returnCode == 10) {
            registerMsgObserver.value = msg
        } else if (returnCode == 14) {
            repository.disconnect()
            val infoModel = response.info
            if (infoModel != null) {
                // The SOCKET_V2 build flag decides whether the v2 dispatch URL or the older one is
                // stored with the testing info.
                val dispatchUrl = if (BuildConfig.SOCKET_V2) infoModel.dispatchv2 else infoModel.dispatch
                repository.addTestingInfo(dispatchUrl, infoModel.map, infoModel.report, infoModel.driver_signup)
            }
            registerObserver.value = returnCode
        }
    }
}
