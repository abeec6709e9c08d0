/*
 * An incident push naming, by bookId, the booking that is then removed.
 */
package com.ralvalix.pegasus.data.network.response

class BookIncidentResponse {
    var id: String? = null
    var bookId: String? = null
}
