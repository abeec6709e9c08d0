package com.ralvalix.pegasus.data.model

import org.json.JSONObject
import retrofit2.HttpException
import retrofit2.Response

/** Error body of a failed HTTP call: {error, code, message}; still the HttpException, with its status. */
class APIErrorResponse(val error: String?, val code: String?, override val message: String?, response: Response<*>) : HttpException(response) {

    companion object {
        /** The parsed error body, or [e] itself when the body is not such a JSON object. */
        fun create(e: HttpException): Throwable {
            return try {
                val response = e.response() ?: return e
                val json = JSONObject(response.errorBody()?.string() ?: return e)
                if (!json.has("error") && !json.has("code")) return e
                APIErrorResponse(json.optString("error", null), json.optString("code", null), json.optString("message", null), response)
            } catch (ignored: Exception) {
                e
            }
        }
    }
}
