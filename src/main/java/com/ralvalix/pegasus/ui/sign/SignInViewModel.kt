/*
 * Runs the sign-in screen: it tracks which sub-view is shown, loads the country list, picks a
 * default country, filters countries by search text and submits the phone login. Views observe the
 * SingleLiveEvent fields. On resume, a saved phone and country pair is restored first, and the
 * country list is then filled on a background coroutine, with a default taken from the device
 * region. signIn builds a JSON request from the selected country and the phone digits. Success
 * emits a status code to loginObserver, and errors go through handleCode, which may switch to the
 * code-verification view.
 */
package com.ralvalix.pegasus.ui.sign

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.TelephonyManager
import android.text.TextUtils
import com.google.gson.Gson
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.ralvalix.pegasus.AppViewModel
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.data.network.response.SignInResponse
import com.ralvalix.pegasus.data.network.response.TermsPolicyResponse
import com.mivitra.lib.BuildConfig
import com.mivitra.lib.library.Country
import com.mivitra.lib.library.SingleLiveEvent
import com.mivitra.lib.library.util.DeviceUtils
import com.mivitra.lib.library.util.NumberUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import javax.inject.Inject

class SignInViewModel @Inject constructor() : AppViewModel() {
    /* LiveData for View */
    val currentView = SingleLiveEvent<Int>()
    val countriesObserver = SingleLiveEvent<List<Country>>()
    val countryObserver = SingleLiveEvent<Country>()
    /**
     * Holds the array from repository.phoneNumberAndCountry as is; index 0 is the saved phone and
     * index 1 is the saved country as JSON.
     */
    val phone = SingleLiveEvent<Array<String?>>()
    val loginObserver = SingleLiveEvent<Int>()
    val resumeObserver = SingleLiveEvent<Boolean>()
    val termsModel: TermsPolicyResponse?
        get() = repository.termsModel
    /**
     * msg, packageId and whatIsNew are copied from the last error response in handleCode, so views
     * can read them once loginObserver fires.
     */
    var msg: String? = null
    var packageId: String? = null
    var whatIsNew: ArrayList<String>? = null
    val server: String
        get() = repository.server

    private val mPhoneNumberUtil = PhoneNumberUtil.getInstance()

    /**
     * Unfiltered country list; onQueryTextChange always filters from this, so each search starts
     * from the full set rather than from the previous result.
     */
    private val originCountries = mutableListOf<Country>()

    override fun resume(context: Context) {
        super.resume(context)
        loadCountry(context)
        resumeObserver.value = true
    }

    /**
     * Returns true when the back press is consumed: from code verification or the country list it
     * returns to phone entry. Any other view returns false so the caller handles it.
     */
    fun back() : Boolean {
        return when(currentView.value) {
            VERIFY_CODE_VIEW -> {
                showPhoneView()
                true
            }
            LIST_COUNTRY_VIEW -> {
                showPhoneView()
                true
            }
            else -> {
                false
            }
        }
    }

    /**
     * Returns early when a country is already chosen, so a later resume keeps the user's pick.
     * initCountries runs first so a saved country is set before loadCountries checks for null.
     */
    private fun loadCountry(context: Context) {
        if (countryObserver.value != null) {
            return
        }
        initCountries()
        loadCountries(context)
    }

    fun showWelcomeView() {
        currentView.value = WELCOME_VIEW
    }

    private fun showVerifyCode() {
        currentView.value = VERIFY_CODE_VIEW
    }

    fun showPhoneView() {
        currentView.value = ENTERED_PHONE_VIEW
    }

    fun showCountryView() {
        currentView.value = LIST_COUNTRY_VIEW
    }

    /**
     * Matches case-insensitively on a substring of mName, e.g. "an" matches both "Japan" and
     * "Canada". Empty text matches every country and restores the full list.
     */
    fun onQueryTextChange(newText: String) {
        val countries = mutableListOf<Country>()
        originCountries.forEach { country ->
            if (country.mName!!.toUpperCase().contains(newText.toUpperCase())) {
                countries.add(country)
            }
        }
        countriesObserver.value = countries
    }

    private fun loadCountries(context: Context) {
        // The country load runs on IO, and the results are applied on Main because the LiveData
        // values and originCountries are used from the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            val pair = DeviceUtils.loadCountries(context)
            withContext(Dispatchers.Main) {
                originCountries.clear()
                originCountries.addAll(pair.first)
                countriesObserver.value = pair.first
                /* Load default country */
                var country = countryObserver.value
                if (country == null) {
                    val region = getCountryRegionFromPhone(context)
                    // Converts the region to its calling code, e.g. "US" gives 1. pair.second maps
                    // a calling code to the countries that share it.
                    val countryCode = mPhoneNumberUtil.getCountryCodeForRegion(region)
                    val countries = pair.second[countryCode]
                    if (countries != null) {
                        // Among countries sharing the code, the one with mPriority 0 is chosen; if
                        // none has it, firstOrNull gives null and no default is set.
                        country = countries.firstOrNull {country ->
                            country.mPriority == 0
                        }
                    } else {
                        // Fallback country built from resources when the map has no entry for the
                        // calling code.
                        country = Country(
                            context.getString(R.string.country_line)
                            ,context.resources.getInteger(R.integer.country_num)
                        )
                    }
                }
                countryObserver.value = country
            }
        }
    }

    private fun parseNumber(number: String?): String? {
        if (number == null) return null
        return try {
            // A null default region means only numbers in international "+" form parse; anything
            // else throws NumberParseException and yields null, so the caller falls back.
            val phoneNumber = mPhoneNumberUtil.parse(number, null)
            mPhoneNumberUtil.getRegionCodeForNumber(phoneNumber)
        } catch (e: NumberParseException) {
            null
        }
    }

    @SuppressLint("HardwareIds")
    internal fun getCountryRegionFromPhone(context: Context): String? {
        var telephonyManager: TelephonyManager? = null
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            telephonyManager =
                context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        }
        var regionCode: String? = null
        if (telephonyManager != null) {
            val phoneNumber = telephonyManager.line1Number
            if (!TextUtils.isEmpty(phoneNumber)) {
                // Skips line numbers made only of zeros, e.g. "0000", which carry no region.
                if (!phoneNumber.matches("^0*$".toRegex())) {
                    regionCode = parseNumber(phoneNumber)
                }
            }
        }
        if (regionCode == null) {
            if (telephonyManager != null) {
                regionCode = telephonyManager.networkCountryIso
            }
            // networkCountryIso can be empty, e.g. with no network, so the locale is the last
            // resort.
            if (regionCode.isNullOrEmpty()) {
                val locale = context.resources.configuration.locale
                regionCode = locale.country
            }
        }
        return regionCode?.toUpperCase()
    }


    /**
     * Runs only when a saved phone exists. The restored Country gets name, ISO and calling code
     * joined with commas as its name, plus mNum.
     */
    private fun initCountries() {
        val saveInfo = repository.phoneNumberAndCountry
        if (saveInfo[0] != null) {
            val country = Gson().fromJson(saveInfo[1], Country::class.java)
            countryObserver.value = Country(
                "${country.mName},${country.mCountryISO},${country.mCountryCode}",
                country.mNum
            )
            phone.value = saveInfo
        }
    }

    fun onCountryClick(country: Country) {
        countryObserver.value = country
        showPhoneView()
    }

    /**
     * Requires countryObserver to be set, or the !! throws. Non-digits are stripped, so "+1 (555)
     * 010-2030" becomes "15550102030". Android's JSONObject.put with a null value removes the key,
     * so a null verifyCode is omitted.
     */
    fun signIn(phone: String, ime: String, regId: String, verifyCode: String?) {
        val country: Country = countryObserver.value!!
        val json = JSONObject()
        val jsonPhone = JSONObject()
        jsonPhone.put("country", country.mCountryISO)
        jsonPhone.put("number", phone.replace("[^0-9]".toRegex(), ""))
        json.put("phone", jsonPhone)
        json.put("fleetId", repository.fleetId)
        json.put("deviceToken", regId)
        json.put("appType", "passenger")
        json.put("platform", "android")
        json.put("rv", "4.6.4312")
        json.put("appName", "apptaxi_p")
        json.put("ime", ime)
        json.put("verifyCode", verifyCode)
        showLoading()
        repository.login(json, object : SignInResponse.Listener {
            override fun onSuccess(rv: String) {
                closeLoading()
                // Saved on success so that initCountries can restore this phone and country on the
                // next visit.
                repository.addPhoneNumberAndCountry(phone, Gson().toJson(country))
                // Checks run in order: the version reminder (-5) wins over the unedited-profile
                // case (-4), and otherwise the result is 1.
                if (NumberUtils.isOlderVersion(rv, "4.6.4312") && !repository.isUpdateAppReminded) {
                    loginObserver.value = -5
                    return
                }
                val userInfo = repository.userInfo
                if (userInfo != null && !userInfo.editedProfile) {
                    loginObserver.value = -4
                    return
                }
                loginObserver.value = 1
            }

            override fun onError(response: SignInResponse) {
                closeLoading()
                handleCode(response)
            }
        })
    }

    /**
     * Reads grantResults[0] only when permissions is non-empty. If that grant succeeded and no
     * phone is saved, the country is cleared so loadCountry recomputes the default, now with
     * telephony access.
     */
    fun onRequestPermissionsResult(context: Context, permissions: Array<String>, grantResults: IntArray) {
        if (permissions.isNotEmpty()) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (repository.phoneNumberAndCountry[0] == null) {
                    countryObserver.value = null
                    loadCountry(context)
                }
            }
        }
    }

    /**
     * Code 2 only shows the verification view and emits nothing. Code 14 disconnects, stores
     * testing endpoints (dispatchv2 or dispatch per BuildConfig.SOCKET_V2) and emits 14. Any other
     * code disconnects unless it is 1, then is emitted.
     */
    fun handleCode(response: SignInResponse) {
        msg = response.msg
        packageId = response.packageId
        whatIsNew = response.whatIsNew
        val returnCode = response.returnCode
        when (returnCode) {
            2 -> {
                showVerifyCode()
            }
            14 -> {
                repository.disconnect()
                val info = response.info
                if (info != null) {
                    if (BuildConfig.SOCKET_V2) {
                        repository.addTestingInfo(
                            info.dispatchv2,
                            info.map,
                            info.report,
                            info.driver_signup
                        )
                    } else {
                        repository.addTestingInfo(
                            info.dispatch,
                            info.map,
                            info.report,
                            info.driver_signup
                        )
                    }
                }
                loginObserver.value = returnCode
            }
            else -> {
                if (returnCode != 1) {
                    repository.disconnect()
                }
                loginObserver.value = returnCode
            }
        }
    }

    /**
     * Values placed in currentView to choose the visible sub-view.
     */
    companion object {
        const val ENTERED_PHONE_VIEW = 1
        const val VERIFY_CODE_VIEW = 2
        const val LIST_COUNTRY_VIEW = 3
        const val WELCOME_VIEW = 4

    }
}
