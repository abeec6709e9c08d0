/*
 * Serializable marker type with no fields or behaviour of its own.
 */
package com.ralvalix.pegasus.data.model

import java.io.Serializable

class OutstandingPaymentSetting : Serializable
