/*
 * Holds one stored card as a mutable Serializable bean. For equals and hashCode, its identity is
 * the triple of localToken, cardType and cardMask.
 */
package com.ralvalix.pegasus.data.model.user

import java.io.Serializable

/** A stored card or payment token; fields mirror the Card table. type 0 = personal, 1 = corporate. */
class CreditCard : Serializable {
    var cardMask: String? = null
    var cardHolder: String? = null
    var expiredDate: String? = null
    var cvv: String? = null
    var postalCode: String? = null
    var qrCodeImageUrl: String? = null
    var cardId: String? = null
    var crossToken: String? = null
    var localFleetId: String? = null
    var localToken: String? = null
    var cardType: String? = null
    var privateKeys: String? = null
    var type: Int = 0
    var gateway: String? = null
    var isDefault: Boolean = false

    /**
     * Other fields are ignored here: two cards with the same token, type and mask compare equal
     * even if the holder or isDefault differ.
     */
    override fun equals(other: Any?): Boolean =
        other is CreditCard && localToken == other.localToken && cardType == other.cardType && cardMask == other.cardMask

    override fun hashCode(): Int = listOf(localToken, cardType, cardMask).hashCode()
}
