/*
 * Backs the screen for adding, editing and deleting an emergency contact and for choosing the
 * country of its phone number. Save, update and delete each show loading, send a field map to the
 * repository through networkBoundResource2 on viewModelScope, close loading, then publish the
 * result through one-shot live events. Save and update share the same success and failure events.
 * Countries are loaded off the main thread and kept in originCountries as the unfiltered source
 * for search. currentView switches between the country list (1) and the contact form (2).
 */
package com.ralvalix.pegasus.ui.emergency.add

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.TelephonyManager
import android.text.TextUtils
import androidx.lifecycle.viewModelScope
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.ralvalix.pegasus.AppViewModel
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.data.model.APIErrorResponse
import com.ralvalix.pegasus.data.model.EmergencyContact
import com.ralvalix.pegasus.data.model.user.PhoneFormat
import com.ralvalix.pegasus.util.networkBoundResource2
import com.mivitra.lib.library.Country
import com.mivitra.lib.library.SingleLiveEvent
import com.mivitra.lib.library.util.DeviceUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale
import javax.inject.Inject

class EmergencyAddViewModel @Inject constructor() : AppViewModel() {
    val saveContactSuccess = SingleLiveEvent<Any>()
    /**
     * Carries a string resource id, not the raw error, so the view can show the message directly.
     */
    val saveContactFailure = SingleLiveEvent<Int>()

    val deleteContactSuccess = SingleLiveEvent<Any>()
    val deleteContactFailure = SingleLiveEvent<Any>()

    val countriesObserver = SingleLiveEvent<List<Country>>()
    private val mPhoneNumberUtil = PhoneNumberUtil.getInstance()
    /**
     * Filled only by loadCountries; a search before loading finishes yields an empty list.
     */
    private val originCountries: ArrayList<Country> = ArrayList()

    val countryObserver = SingleLiveEvent<Country>()
    val currentView = SingleLiveEvent<Int>()
    val countryEdit = SingleLiveEvent<Country>()

    fun saveContact(phone: PhoneFormat, name: String, autoAlert: Boolean) {
        showLoading()
        val map = hashMapOf<String, Any>(
            "phone" to phone,
            "name" to name,
            "autoAlert" to autoAlert
        )
        networkBoundResource2(
            viewModelScope,
            fetch = { repository.addContact(map) },
            onFetchSuccess = {
                closeLoading()
                saveContactSuccess.value = it
            },
            onFetchFailed = {
                closeLoading()
                if (it is APIErrorResponse) {
                    // Only these two API codes get specific messages; any other code, or a non-API
                    // failure, falls back to the server-unavailable text.
                    saveContactFailure.value = when (it.code) {
                        "PhoneAlreadyExists" -> R.string.error_contact_exist
                        "PhoneFormatInvalid" -> R.string.error_phone_number_invalid
                        else -> R.string.error_server_unavailable
                    }
                } else {
                    saveContactFailure.value = R.string.error_server_unavailable
                }
            }
        )
    }

    fun updateContact(emergencyContact: EmergencyContact) {
        showLoading()
        // phone!! throws before any request if the contact has no phone, while name and _id may go
        // into the map as null.
        val map = hashMapOf<String, Any?>(
            "phone" to emergencyContact.phone!!,
            "name" to emergencyContact.name,
            "autoAlert" to emergencyContact.autoAlert,
            "_id" to emergencyContact._id
        )
        // Update reuses the save events, so the view cannot tell an add from an edit by the event
        // alone.
        networkBoundResource2(
            viewModelScope,
            fetch = { repository.updateContact(map as HashMap<String, Any>) },
            onFetchSuccess = {
                closeLoading()
                saveContactSuccess.value = it
            },
            onFetchFailed = {
                closeLoading()
                if (it is APIErrorResponse) {
                    saveContactFailure.value = when (it.code) {
                        "PhoneAlreadyExists" -> R.string.error_contact_exist
                        "PhoneFormatInvalid" -> R.string.error_phone_number_invalid
                        else -> R.string.error_server_unavailable
                    }
                } else {
                    saveContactFailure.value = R.string.error_server_unavailable
                }
            }
        )
    }

    fun deleteContact(id: String) {
        showLoading()
        val map = hashMapOf<String, Any>(
            "_id" to id
        )
        // Unlike save and update, the failure event receives the raw error object, untranslated.
        networkBoundResource2(
            viewModelScope,
            fetch = { repository.removeContact(map) },
            onFetchSuccess = {
                closeLoading()
                deleteContactSuccess.value = it
            },
            onFetchFailed = {
                closeLoading()
                deleteContactFailure.value = it
            }
        )
    }

    fun onQueryTextChange(newText: String) {
        // Case-insensitive substring match in the default locale. An empty query matches every
        // country, and a country with a null mName throws.
        countriesObserver.value = originCountries.filter { item ->
            item.mName!!.uppercase(Locale.getDefault()).contains(newText.uppercase(Locale.getDefault()))
        }
    }

    fun onCountryClick(country: Country) {
        countryObserver.value = country
        showAddContactView()
    }

    private fun showAddContactView() {
        currentView.value = 2
    }

    fun showCountriesView() {
        currentView.value = 1
    }

    fun loadCountries(context: Context, countryCodeEdit: String? = null) {
        // Loading runs on an IO dispatcher; all live-data writes happen after switching to Main,
        // because setting value requires the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            // The map is keyed by the numeric calling code from PhoneNumberUtil and holds the
            // countries sharing that code. For example, region "US" gives key 1.
            val pair = DeviceUtils.loadCountries(context)
            val countries = pair.first
            val map = pair.second
            withContext(Dispatchers.Main) {
                originCountries.clear()
                originCountries.addAll(countries)
                countriesObserver.value = countries
                // Keeps a country already chosen. Only when none exists is a default derived:
                // region, then calling code, then the entry with mPriority 0. If that code has no
                // map entry, a country built from resources is used. If the list has no priority-0
                // entry, the result is null.
                countryObserver.value = countryObserver.value
                    ?: run {
                        val list = map[mPhoneNumberUtil.getCountryCodeForRegion(getCountryRegionFromPhone(context))]
                        if (list != null) {
                            list.firstOrNull {
                                it.mPriority == 0
                            }
                        } else {
                            Country(context.getString(R.string.country_line), context.resources.getInteger(R.integer.country_num))
                        }
                    }
                // The edit code is treated as a region code. Here a list without a priority-0
                // entry leaves countryEdit untouched instead of falling back.
                if (countryCodeEdit != null) {
                    val list = map[mPhoneNumberUtil.getCountryCodeForRegion(countryCodeEdit)]
                    if (list != null) {
                        list.firstOrNull {
                            it.mPriority == 0
                        }?.let { countryEdit.value = it }
                    } else {
                        countryEdit.value = Country(context.getString(R.string.country_line), context.resources.getInteger(R.integer.country_num))
                    }
                }
            }
        }
    }

    /**
     * Tries the SIM line number first, then the network country ISO, then the locale's country,
     * and returns the result uppercased.
     */
    private fun getCountryRegionFromPhone(context: Context): String? { //by SIM card
        //region ISO 3166-1 (alpha-2) country code string or null
        var manager: TelephonyManager? = null
        // Without READ_PHONE_STATE the manager stays null, so both telephony sources are skipped
        // and the locale decides.
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            manager =  context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        }
        var line1phoneCountry: String? = null
        if (manager != null) {
            val line1Number = manager.line1Number
            if (!TextUtils.isEmpty(line1Number)) {
                //do not take into account phone like '00000000000'
                if (line1Number.matches(Regex("^0*$")) == false) {
                    line1phoneCountry = parseNumber(line1Number)
                }
            }
        }
        if (line1phoneCountry == null) {
            // An empty network ISO is turned into null so the locale fallback applies.
            line1phoneCountry = manager?.networkCountryIso?.ifEmpty { null } ?: context.resources.configuration.locale.country
        }
        return line1phoneCountry?.uppercase(Locale.getDefault())
    }

    override fun resume(context: Context) {
        super.resume(context)
        loadCountry(context)
    }

    private fun loadCountry(context: Context) {
        // Skips reloading once a country is set, so resuming the screen does not replace the
        // user's choice.
        if (countryObserver.value != null) return
        loadCountries(context)
    }

    private fun parseNumber(number: String?): String? {
        if (number == null) return null
        try {
            // With no default region, only numbers in international "+" form parse. Others throw
            // and end as null, as does a number whose region is unknown.
            return mPhoneNumberUtil.getRegionCodeForNumber(mPhoneNumberUtil.parse(number, null))
        } catch (ignored: NumberParseException) {
        }
        return null
    }
}
