/*
 * Banner flags: whether it applies to HOME or OTHER, and whether it is active.
 */
package com.ralvalix.pegasus.data.model

import java.io.Serializable

class Banner : Serializable {
    var apply: ApplyTo? = null
    var activate: Boolean? = null

    enum class ApplyTo { HOME, OTHER }
}
