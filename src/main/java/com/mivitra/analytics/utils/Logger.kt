/*
 * Debug logging under a tag; the JSON overload logs "event: {json}" as one line.
 */
package com.mivitra.analytics.utils

import android.util.Log
import org.json.JSONObject

object Logger {
    @JvmStatic
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    @JvmStatic
    fun d(tag: String, event: String, data: JSONObject) {
        Log.d(tag, "$event: $data")
    }
}
