package com.ralvalix.pegasus.ui.trip.event

import com.ralvalix.pegasus.data.model.book.Book

/** Bus event: a booking changed (updateStatus -1 means it is gone). */
class UpdateBookEvent(val book: Book)
