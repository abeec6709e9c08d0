/*
 * Holds the list of promos the server returned, or null.
 */
package com.ralvalix.pegasus.data.network.response

import com.ralvalix.pegasus.data.model.Promo

class ListPromoResponse {
    var list: List<Promo>? = null
}
