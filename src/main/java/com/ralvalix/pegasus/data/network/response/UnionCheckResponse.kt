/*
 * A reply with returnCode and a boolean check result, false by default.
 */
package com.ralvalix.pegasus.data.network.response

class UnionCheckResponse : AbstractResponse() {
    var response: Boolean = false
}
