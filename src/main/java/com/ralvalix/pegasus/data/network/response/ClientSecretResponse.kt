/*
 * Wraps a nullable Response that holds one client secret string.
 */
package com.ralvalix.pegasus.data.network.response

class ClientSecretResponse {
    var response: Response? = null

    class Response {
        var clientSecret: String? = null
    }
}
