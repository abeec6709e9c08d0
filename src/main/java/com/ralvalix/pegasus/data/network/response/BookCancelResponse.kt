/*
 * A cancel push. A null or empty bookId makes its handler do nothing.
 */
package com.ralvalix.pegasus.data.network.response

class BookCancelResponse : AbstractResponse() {
    var id: String? = null
    var bookId: String = ""
}
