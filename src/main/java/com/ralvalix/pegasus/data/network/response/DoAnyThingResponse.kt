package com.ralvalix.pegasus.data.network.response

/** Server command push, e.g. action "kickOut" with code "deleted". */
class DoAnyThingResponse {
    var action: String? = null
    var code: String? = null
    var msg: String? = null
}
