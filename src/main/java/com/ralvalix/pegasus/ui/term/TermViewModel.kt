/*
 * Exposes the repository's about settings to the terms screen, read again on each access.
 */
package com.ralvalix.pegasus.ui.term

import com.ralvalix.pegasus.AppViewModel
import com.ralvalix.pegasus.data.model.fleet.FleetInfo
import javax.inject.Inject

class TermViewModel @Inject constructor() : AppViewModel() {
    val aboutSetting: FleetInfo.AboutSetting?
        get() = repository.aboutSetting
}
