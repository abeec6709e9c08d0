/*
 * Gives subclass replies a shared integer returnCode, which is zero until set.
 */
package com.ralvalix.pegasus.data.network.response

open class AbstractResponse {
    var returnCode: Int = 0
}
