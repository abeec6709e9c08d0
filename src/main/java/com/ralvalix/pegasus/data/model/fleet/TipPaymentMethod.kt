/*
 * Declares an empty Serializable class for the fleet's tip payment method.
 */
package com.ralvalix.pegasus.data.model.fleet

import java.io.Serializable

class TipPaymentMethod : Serializable
