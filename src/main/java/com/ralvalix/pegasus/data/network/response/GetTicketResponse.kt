/*
 * Wraps one receipt returned by the server, or null when absent.
 */
package com.ralvalix.pegasus.data.network.response

import com.ralvalix.pegasus.data.model.Receipt

class GetTicketResponse {
    var response: Receipt? = null
}
