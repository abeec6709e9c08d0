package com.ralvalix.pegasus.data.network.response

import com.ralvalix.pegasus.data.model.user.CreditCard

/** Reply of createCreditToken / updateCreditToken: returnCode 1 and the stored card. */
class AddCardResponse : AbstractResponse() {
    var response: CreditCard? = null
}
