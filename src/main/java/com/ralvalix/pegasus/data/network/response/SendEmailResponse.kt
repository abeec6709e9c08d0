/*
 * Result of sending an email: an integer return code, default zero, set only within the module.
 */
package com.ralvalix.pegasus.data.network.response

import java.io.Serializable

class SendEmailResponse : Serializable {

    var returnCode: Int = 0
        internal set
}
