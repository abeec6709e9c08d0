/*
 * Holds a package id and a minimum supported revision, both kept as nullable strings.
 */
package com.ralvalix.pegasus.data.network.response

import java.io.Serializable

class ForceUpdate : Serializable {

    var packageId: String? = null
    var minRevSupport: String? = null
}
