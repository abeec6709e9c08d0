/*
 * Holds a banner list plus an applyTo string, built from any object whose toString yields JSON.
 */
package com.ralvalix.pegasus.data.network.response

import com.google.gson.Gson
import com.ralvalix.pegasus.data.model.Banner
import java.io.Serializable

class AdsBannerResponse : Serializable {

    var response: List<Banner>? = null
        internal set
    var applyTo: String? = null
        internal set

    companion object {
        /**
         * Called as AdsBannerResponse[obj]; a new Gson parses obj.toString(), so a string that is
         * not JSON makes Gson throw.
         */
        operator fun get(obj: Any): AdsBannerResponse {
            return Gson().fromJson(obj.toString(), AdsBannerResponse::class.java)
        }
    }
}
