/*
 * Supplies a device identifier and the country list for phone numbers. getDeviceId returns the
 * Android ID when it is non-empty, else a random UUID that is saved once in the private "device"
 * preferences and reused on later calls. loadCountries makes a Country from each libphonenumber
 * region and sorts them by display name in the default locale, then numbers each one and ranks it
 * within its calling code.
 */
package com.mivitra.lib.library.util

import android.content.Context
import android.provider.Settings
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.mivitra.lib.library.Country
import java.util.Locale
import java.util.UUID

object DeviceUtils {
    @JvmStatic
    fun getDeviceId(context: Context): String {
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf { it.isNotEmpty() }?.let { return it }
        val prefs = context.getSharedPreferences("device", Context.MODE_PRIVATE)
        return prefs.getString("deviceId", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("deviceId", it).apply() }
    }

    /**
     * Every region libphonenumber knows, sorted by its display name, and the same countries keyed
     * by calling code (the code's main region first, with priority 0).
     */
    @JvmStatic
    fun loadCountries(context: Context): Pair<List<Country>, Map<Int, List<Country>>> {
        val util = PhoneNumberUtil.getInstance()
        val countries = util.supportedRegions
            .map { Country("${Locale("", it).displayCountry},$it,${util.getCountryCodeForRegion(it)}", 0) }
            .sortedBy { it.mName }
        countries.forEachIndexed { i, country ->
            country.mNum = i
            // 0 marks the calling code's main region; an ISO absent from that list gets -1.
            country.mPriority = util.getRegionCodesForCountryCode(country.mCountryCode).indexOf(country.mCountryISO)
        }
        return Pair(countries, countries.groupBy { it.mCountryCode }.mapValues { e -> e.value.sortedBy { it.mPriority } })
    }
}
