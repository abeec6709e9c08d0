/*
 * Serializable holder for an optional list of image strings, text content and one image URL, all
 * nullable and reassignable after construction.
 */
package com.ralvalix.pegasus.ui.note

import java.io.Serializable
import java.util.ArrayList

class InstructionsEvent: Serializable {

    var images: ArrayList<String>? = null
    var content: String? = null
    var imageUrl: String? = null

    constructor(images: ArrayList<String>? = null, content: String? = null, imageUrl: String? = null) {
        this.images = images
        this.content = content
        this.imageUrl = imageUrl
    }
}
