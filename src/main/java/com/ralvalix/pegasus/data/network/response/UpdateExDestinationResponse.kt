package com.ralvalix.pegasus.data.network.response

/** Reply to a destination change; on refusal info tells which check failed. */
class UpdateExDestinationResponse : AbstractResponse() {
    var info: Info? = null

    class Info {
        var limitPOBDistance: Boolean = true
        var validDOCountry: Boolean = true
        var validDiffPUCountry: Boolean = true
    }
}
