/*
 * Bundles one socket status with an optional action code, raw data string, parsed model and
 * whatIsNew list.
 */
package com.ralvalix.pegasus.data.network.event

import com.ralvalix.pegasus.data.network.response.DoAnyThingResponse
import java.util.ArrayList

class SocketEvent(
    val status: String,
    val action: Int = 0,
    val data: String? = null,
    val model: DoAnyThingResponse? = null,
    var whatIsNew: ArrayList<String>? = null
) {

    /**
     * Codes for action; the default zero matches none of them.
     */
    companion object {
        const val ACTION_DISCONNECT = 1
        const val ACTION_DUPLICATE_ACCOUNT = 3
        const val ACTION_FORCE_UPDATE_APP = 7
    }
}
