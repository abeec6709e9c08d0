/*
 * Wraps a nullable Response holding the URL the upload returned.
 */
package com.ralvalix.pegasus.data.network.response

class UploadICResponse {
    var response: Response? = null

    class Response {
        var url: String? = null
    }
}
