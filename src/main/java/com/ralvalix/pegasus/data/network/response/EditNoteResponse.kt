/*
 * A reply to a note edit, giving returnCode and the resulting note.
 */
package com.ralvalix.pegasus.data.network.response

class EditNoteResponse : AbstractResponse() {
    var note: String? = null
}
