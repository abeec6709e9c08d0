/*
 * Wraps the fleet's about-page settings in a nullable response field.
 */
package com.ralvalix.pegasus.data.network.response

import com.ralvalix.pegasus.data.model.fleet.FleetInfo

class AboutSettingResponse {
    var response: FleetInfo.AboutSetting? = null
}
