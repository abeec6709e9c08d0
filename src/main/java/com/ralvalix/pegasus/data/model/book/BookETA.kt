package com.ralvalix.pegasus.data.model.book

import java.io.Serializable

/** Estimated fare of a booking (stored as JSON in Book.book_eta). */
class BookETA : Serializable {
    var currencyISO: String? = null
    var etaFare: Double = 0.0
    var typeRate: Int = 0
}
