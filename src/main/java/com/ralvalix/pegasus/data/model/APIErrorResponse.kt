package com.ralvalix.pegasus.data.model

import org.json.JSONObject
import retrofit2.HttpException

/** Error body of a failed HTTP call: {error, code, message}. */
class APIErrorResponse(val error: String?, val code: String?, message: String?) : Throwable(message) {

    companion object {
        /** The parsed error body, or [e] itself when the body is not such a JSON object. */
        fun create(e: HttpException): Throwable {
            return try {
                val json = JSONObject(e.response()?.errorBody()?.string() ?: return e)
                if (!json.has("error") && !json.has("code")) return e
                APIErrorResponse(json.optString("error", null), json.optString("code", null), json.optString("message", null))
            } catch (ignored: Exception) {
                e
            }
        }
    }
}
