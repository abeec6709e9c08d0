package com.ralvalix.pegasus.data.network.response

import java.io.Serializable

class TopUpResponse {
    var response: Response? = null

    /** Third-party payment page details, handed to the third-party screen. */
    class Response : Serializable {
        var url: String? = null
        var returnUrl: String? = null
    }
}
