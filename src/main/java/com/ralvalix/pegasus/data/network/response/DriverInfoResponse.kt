/*
 * A reply with a driver's name, phone and rating, plus returnCode.
 */
package com.ralvalix.pegasus.data.network.response

class DriverInfoResponse : AbstractResponse() {
    var name: String? = null
    var phone: String? = null
    var rating: Double = 0.0
}
