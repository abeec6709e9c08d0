/*
 * Holds referral share text and its subject inside a SocialMedia object.
 */
package com.ralvalix.pegasus.data.network.response

import java.io.Serializable

class ReferResponse : Serializable {

    var socialMedia: SocialMedia? = null
        internal set

    /**
     * Inner, so each one references its enclosing ReferResponse.
     */
    inner class SocialMedia : Serializable {
        var sendReferFriends: String? = null
        var sendReferFriendsSubject: String? = null
    }
}
