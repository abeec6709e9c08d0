/*
 * Declares an empty Serializable class with no fields of its own.
 */
package com.ralvalix.pegasus.data.network.response

import java.io.Serializable

class TermsPolicyResponse : Serializable
