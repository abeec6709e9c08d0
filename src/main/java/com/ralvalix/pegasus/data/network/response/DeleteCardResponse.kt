/*
 * Result of a card deletion: an integer return code, default zero, set only within the module.
 */
package com.ralvalix.pegasus.data.network.response

import java.io.Serializable

class DeleteCardResponse : Serializable {

    var returnCode: Int = 0
        internal set
}
