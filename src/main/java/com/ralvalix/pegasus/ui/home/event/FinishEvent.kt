package com.ralvalix.pegasus.ui.home.event

/** Bus event: close screens; with a bookId only those of that booking. */
class FinishEvent(val bookId: String? = null)
