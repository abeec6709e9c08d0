/*
 * Serializable corporate profile fields, with status kept as a non-null Int behind nullable
 * accessors.
 */
package com.ralvalix.pegasus.data.model

import java.io.Serializable

class CorporateInfo : Serializable {
    internal var status: Int = 0

    var corpId: String? = ""
    var corpDivision: String? = ""
    var costCentre: String? = ""
    var corpPO: String? = ""
    var managerName: String? = ""
    var managerEmail: String? = ""
    var title: String? = ""
    var department: String? = ""
    var name: String? = ""
    var companyId: String? = ""
    var assistantEmail: String? = ""

    fun getStatus(): Int? = status

    /**
     * Passing null throws NullPointerException through the !! assertion; until set, status is 0.
     */
    fun setStatus(status: Int?) {
        this.status = status!!
    }
}
