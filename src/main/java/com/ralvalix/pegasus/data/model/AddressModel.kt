/*
 * Serializable holder for an address string, a geo string array and detailed address parts.
 */
package com.ralvalix.pegasus.data.model

import com.mivitra.mapprovider.model.BookingLocation
import java.io.Serializable

class AddressModel(var address: String? = null, var geo: Array<String>? = null, var addressDetails: BookingLocation.AddressDetail? = null) : Serializable
