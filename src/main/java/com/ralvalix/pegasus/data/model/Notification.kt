package com.ralvalix.pegasus.data.model

import java.io.Serializable

/** An inbox item; a pushed one also carries id, for the ack. */
class Notification : Serializable {
    var id: String? = null
    var _id: String? = null
    var contentId: String? = null
    var title: String? = null
    var createdDate: String? = null
    var read: Boolean = false
}
