/*
 * Gson fills the two fields from the snake_case keys access_token and expires_in; expiresIn stays
 * 0 when the key is absent.
 */
package com.ralvalix.pegasus.data.network.response

import com.google.gson.annotations.SerializedName

/** OAuth reply of /oauth/app/token. */
class TokenResponse {
    @SerializedName("access_token")
    var accessToken: String? = null
    @SerializedName("expires_in")
    var expiresIn: Long = 0
}
