/*
 * Holds the profile status code, which is null until the server sends one.
 */
package com.ralvalix.pegasus.data.model.user

import java.io.Serializable

class ProfileModel : Serializable {
    /** 0 = not verified. */
    var profileStatus: Int? = null
}
