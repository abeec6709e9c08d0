/*
 * Holds a single flag saying whether the fleet's wallet is active.
 */
package com.ralvalix.pegasus.data.model.fleet

import java.io.Serializable

class WalletSetting : Serializable {
    var isActive: Boolean = false
}
