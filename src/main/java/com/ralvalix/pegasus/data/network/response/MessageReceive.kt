/*
 * A chat push; the handler turns it into a received Message with status 1.
 */
package com.ralvalix.pegasus.data.network.response

class MessageReceive {
    var id: String? = null
    var bookId: String? = null
    var message: String? = null
    var time: String? = null
}
