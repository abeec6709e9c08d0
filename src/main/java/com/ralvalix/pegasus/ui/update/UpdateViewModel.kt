/*
 * Lets the update screen record that the passenger chose to be reminded later.
 */
package com.ralvalix.pegasus.ui.update

import com.ralvalix.pegasus.AppViewModel
import javax.inject.Inject

class UpdateViewModel @Inject constructor() : AppViewModel() {
    fun setAppUpdateReminded() = repository.setAppUpdateReminded()
}
