/*
 * Fetches the contacts behind a loading indicator and hands them to contactsObserver; a null
 * response becomes an empty list.
 */
package com.ralvalix.pegasus.ui.emergency

import androidx.lifecycle.viewModelScope
import com.mivitra.lib.library.SingleLiveEvent
import com.ralvalix.pegasus.AppViewModel
import com.ralvalix.pegasus.data.model.EmergencyContact
import com.ralvalix.pegasus.util.networkBoundResource2
import javax.inject.Inject

/** Loads the passenger's emergency contacts. */
class EmergencyViewModel @Inject constructor() : AppViewModel() {
    val contactsObserver = SingleLiveEvent<List<EmergencyContact>?>()

    fun getContacts() {
        showLoading()
        networkBoundResource2(viewModelScope, { repository.getContacts() }, {
            closeLoading()
            contactsObserver.value = it.response.orEmpty()
        }, null, {
            // On failure the error text is shown first, then observers are signalled through
            // call() without a list.
            showLoadingError()
            contactsObserver.call()
        })
    }
}
