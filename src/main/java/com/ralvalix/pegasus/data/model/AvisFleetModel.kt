/*
 * A fleet's identifier and name, both nullable and unset by default.
 */
package com.ralvalix.pegasus.data.model

class AvisFleetModel {
    var fleetId: String? = null
    var name: String? = null
}
