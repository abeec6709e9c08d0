package com.mivitra.mapprovider.database

import android.content.Context
import android.telephony.TelephonyManager

/** Where the device is, as far as the map provider needs to know. */
class LocationDB private constructor(private val context: Context) {
    /** True when the mobile network or the SIM is Chinese. */
    val isInChina: Boolean
        get() {
            val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            return listOf(manager?.networkCountryIso, manager?.simCountryIso).any { it.equals("cn", true) }
        }

    companion object {
        @Volatile
        private var instance: LocationDB? = null

        @JvmStatic
        fun getInstance(context: Context): LocationDB =
            instance ?: synchronized(this) {
                instance ?: LocationDB(context.applicationContext).also { instance = it }
            }
    }
}
