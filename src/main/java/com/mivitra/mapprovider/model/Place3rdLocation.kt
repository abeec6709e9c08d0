package com.mivitra.mapprovider.model

/** A place found by a third-party search (e.g. airports), as the server sends it. */
class Place3rdLocation {
    var id: String? = null
    var name: String? = null
    var address: String? = null
    var geo: DoubleArray? = null
}
