/*
 * Holds the count of unread inbox entries, zero by default.
 */
package com.ralvalix.pegasus.data.network.response

class InboxUnReadResponse {
    var unread: Int = 0
}
