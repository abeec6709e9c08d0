package com.ralvalix.pegasus.data.model

import com.mivitra.mapprovider.model.BookingLocation

/** Result of a destination change: the new location and rate, or which check refused it. */
class UpdateBookModel(
    val destination: BookingLocation? = null,
    val typeRate: Int = 0,
    val isLimitPOB: Boolean = true,
    val isValidDOCountry: Boolean = true,
    val isValidDiffPUCountry: Boolean = true
)
