package com.ralvalix.pegasus.data.network.response

import com.ralvalix.pegasus.data.model.fleet.PaymentMethod
import com.ralvalix.pegasus.data.model.user.CreditCard

/** The passenger's cards and the payment methods offered where they are. */
class ListCardResponse {
    var cards: List<CreditCard>? = null
    var paymentClearanceHouses: List<PaymentMethod>? = null
}
