/*
 * Extends the base response with a promo, an action string and a string resource chosen from the
 * return code.
 */
package com.ralvalix.pegasus.data.network.response

import com.google.gson.annotations.SerializedName
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.data.model.Promo

class PromoResponse : AbstractResponse() {
    /**
     * Gson fills this from either a data key or a response key.
     */
    @SerializedName(value = "data", alternate = ["response"])
    var response: Promo? = null
    var action: String? = null
    /**
     * Recomputed on every read from the returnCode inherited from the base response.
     */
    val messageCode: Int
        get() = getMessageCode(returnCode)

    companion object {

        // Maps a return code to a string resource; for example 5 yields error_promo_limited, while
        // any unlisted code such as 1 or 500 falls through to error_connection, the same result as
        // -1 and 0.
        fun getMessageCode(code: Int): Int {
            when (code) {
                -1, 0 -> return R.string.error_connection
                2 -> return R.string.error_promo_invalid
                3 -> return R.string.error_promo_no_available
                4 -> return R.string.error_promo_private
                5 -> return R.string.error_promo_limited
                6 -> return R.string.error_promo_limited_users
                7 -> return R.string.error_promo_limited_budget
                8 -> return R.string.error_promo_used
                9 -> return R.string.error_promo_exist
                306 -> return R.string.promo_seem_applied_other_zone
                424 -> return R.string.promo_seem_applied_other_customer
                425 -> return R.string.error_promo_limit_per_day
                426 -> return R.string.error_promo_limit_users_per_day
                427 -> return R.string.warning_profile_not_verify
                428 -> return R.string.error_promo_limit_per_month
            }
            return R.string.error_connection
        }
    }
}
