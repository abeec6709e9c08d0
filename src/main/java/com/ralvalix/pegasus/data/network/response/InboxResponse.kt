/*
 * Holds the inbox as a mutable list of notifications, or null.
 */
package com.ralvalix.pegasus.data.network.response

import com.ralvalix.pegasus.data.model.Notification

class InboxResponse {
    var list: ArrayList<Notification>? = null
}
