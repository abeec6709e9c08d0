package com.ralvalix.pegasus.data.model

import java.io.Serializable

/** An inbox item; a pushed one carries id for the ack, a listed one carries _id. */
class Notification : Serializable {
    var id: String? = null
    var _id: String? = null
    var contentId: String? = null
    var title: String? = null
    var createdDate: String? = null
    var read: Boolean = false
}
