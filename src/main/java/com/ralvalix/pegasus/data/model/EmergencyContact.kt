/*
 * A contact with id, name and formatted phone; autoAlert defaults to false.
 */
package com.ralvalix.pegasus.data.model

import com.ralvalix.pegasus.data.model.user.PhoneFormat
import java.io.Serializable

class EmergencyContact : Serializable {
    var _id: String? = null
    var name: String? = null
    var phone: PhoneFormat? = null
    var autoAlert: Boolean = false
}
