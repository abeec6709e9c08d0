/*
 * Sign-in result that extends the base response with user info, revision settings, service URLs
 * and a map provider token; the companion builds it from any object's JSON string.
 */
package com.ralvalix.pegasus.data.network.response

import com.google.gson.Gson
import com.ralvalix.pegasus.data.model.revision.RVSSetting
import com.ralvalix.pegasus.data.model.user.UserInfo
import java.io.Serializable
import java.util.ArrayList

class SignInResponse : AbstractResponse(), Serializable {

    val packageId: String? = null
    val whatIsNew: ArrayList<String>? = null
    var msg: String? = null
    var rvsSetting: RVSSetting? = null
    var mapUrl: String? = null
    var trackUrl: String? = null
    var imagesUrl: String? = null
    var info: UserInfo? = null
    var currentRev: String? = null
    var tokenMapProvider: String? = null

    /**
     * Callback pair: onSuccess receives only the current revision string, onError the whole
     * response.
     */
    interface Listener {
        fun onSuccess(currentRev: String)
        fun onError(response: SignInResponse)
    }

    companion object {
        /**
         * Used as SignInResponse[obj]; a new Gson parses obj.toString().
         */
        operator fun get(any: Any): SignInResponse {
            return Gson().fromJson(any.toString(), SignInResponse::class.java)
        }
    }
}
