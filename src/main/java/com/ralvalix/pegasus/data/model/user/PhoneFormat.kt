package com.ralvalix.pegasus.data.model.user

import java.io.Serializable

/** A phone number as the server takes it: country ISO code and digits. */
class PhoneFormat(var country: String = "", var number: String = "") : Serializable {
    var full: String? = null
}
