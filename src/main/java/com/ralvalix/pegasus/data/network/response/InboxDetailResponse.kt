/*
 * Holds one inbox entry's title and content, both nullable strings.
 */
package com.ralvalix.pegasus.data.network.response

class InboxDetailResponse {
    var title: String? = null
    var content: String? = null
}
