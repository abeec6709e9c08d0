package com.ralvalix.pegasus.ui.trip

/** A dialog button that only closes the dialog. */
class NoActionCallback : () -> Unit {
    override fun invoke() {}
}
