/*
 * A reply carrying only the returnCode inherited from AbstractResponse.
 */
package com.ralvalix.pegasus.data.network.response

class SwitchProviderResponse : AbstractResponse()
