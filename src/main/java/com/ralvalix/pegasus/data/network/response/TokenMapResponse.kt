/*
 * A reply carrying returnCode and the map provider token, if any.
 */
package com.ralvalix.pegasus.data.network.response

class TokenMapResponse : AbstractResponse() {
    var tokenMapProvider: String? = null
}
