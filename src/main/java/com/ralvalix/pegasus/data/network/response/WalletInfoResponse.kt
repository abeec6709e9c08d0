/*
 * A reply with returnCode and the passenger's wallet balance model.
 */
package com.ralvalix.pegasus.data.network.response

class WalletInfoResponse : AbstractResponse() {
    var response: WalletModel? = null
}
