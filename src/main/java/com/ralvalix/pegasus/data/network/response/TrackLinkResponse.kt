/*
 * Holds a tracking link string and an integer return code, both set only within the module.
 */
package com.ralvalix.pegasus.data.network.response

import java.io.Serializable

class TrackLinkResponse : Serializable {

    var response: String? = null
        internal set

    var returnCode: Int = 0
        internal set
}
