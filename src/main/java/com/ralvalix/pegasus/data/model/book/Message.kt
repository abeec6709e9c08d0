package com.ralvalix.pegasus.data.model.book

/** A chat message of a booking; two messages are the same message when their ids match. */
class Message(
    var bookId: String? = null,
    chatId: String = "",
    var isSender: Boolean = false,
    var message: String? = null,
    timeStamp: String? = null,
    var status: Int = 0
) {
    var id: String = chatId
    var time: String? = timeStamp
    var sender: String? = null

    override fun equals(other: Any?): Boolean = other is Message && id == other.id

    override fun hashCode(): Int = id.hashCode()
}
