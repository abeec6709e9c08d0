/*
 * Holds a return code settable only within the module; toString gives it plus a semicolon, for
 * example "null;" when unset.
 */
package com.ralvalix.pegasus.data.network.response

class AddCompanyResponse {

    var returnCode: String? = null
        internal set

    override fun toString(): String {
        return StringBuilder().append(returnCode).append(";").toString()
    }
}
