/*
 * Wraps a nested response object and exposes its country code, active flag and terms through
 * getters that tolerate a missing response.
 */
package com.ralvalix.pegasus.data.network.response

import com.google.gson.annotations.SerializedName

class FleetResponse {

    class Response {
        @SerializedName("termAndPolicy")
        var termAndPolicy: TermsPolicyResponse? = null
        @SerializedName("countryCode")
        var countryCode = ""
        @SerializedName("isActive")
        var isActive = false
    }

    @SerializedName("response")
    internal var response: Response? = null

    /**
     * Falls back to an empty string when no response object was parsed.
     */
    val countryCode: String
        get() = response?.countryCode ?: ""

    @SerializedName("returnCode")
    var returnCode: Int = 0

    /**
     * False when no response object was parsed.
     */
    val isActive: Boolean
        get() = if (response != null) {
            response!!.isActive
        } else false

    val termAndPolicy: TermsPolicyResponse?
        get() = response?.termAndPolicy
}
