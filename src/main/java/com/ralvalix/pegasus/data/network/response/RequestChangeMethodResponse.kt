/*
 * A payment-change request push, which its handler posts on the bus as received.
 */
package com.ralvalix.pegasus.data.network.response

class RequestChangeMethodResponse {
    var id: String? = null
    var bookId: String? = null
}
