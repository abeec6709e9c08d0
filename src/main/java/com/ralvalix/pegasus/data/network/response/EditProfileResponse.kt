/*
 * A reply to a profile edit, with returnCode and the updated UserInfo.
 */
package com.ralvalix.pegasus.data.network.response

import com.ralvalix.pegasus.data.model.user.UserInfo

class EditProfileResponse : AbstractResponse() {
    var response: UserInfo? = null
}
