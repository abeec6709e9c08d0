/*
 * Holds a passenger account's profile, fleet, payment and referral data, built from server JSON by
 * get() and turned into a login request body by getUserLogin(). The login payload draws on the
 * stored phone, fleet id, device token and device id, so those fields must be filled before it is
 * built.
 */
package com.ralvalix.pegasus.data.model.user

import android.content.Context
import com.google.gson.Gson
import com.ralvalix.pegasus.data.model.CorporateInfo
import com.ralvalix.pegasus.data.model.ReferralHistoryResponse
import com.ralvalix.pegasus.data.model.ReferralResponse
import com.ralvalix.pegasus.data.model.fleet.FleetInfo
import com.mivitra.lib.library.util.DeviceUtils
import com.mivitra.mapprovider.model.BookingLocation
import java.io.Serializable
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements Serializable, so an instance can be passed whole through Java serialization as long
 * as its nested types serialize too.
 */
class UserInfo : Serializable{

    var addBannerAdsPegasus: Boolean = false
    var avatar: String? = null
    var booking: Any? = null
    var corporateId: Any? = null
    var corporateInfo: CorporateInfo? = null
    var credits: ArrayList<CreditCard>? = null
    var deviceToken: String? = null
    var dispatch: String? = null
    var dispatchImmediate: Boolean = false
    var dispatchv2: String? = null
    var driver_signup: String? = null
    var editedProfile: Boolean = false
    var email: String? = null
    var firstName: String? = null
    var fleetId: String? = null
    var fleetInfo: FleetInfo? = null
    var frequentAddress: BookingLocation? = null
    val googleKeys: FleetInfo.GoogleKey? = null
    var homeAddressModel: BookingLocation? = null
    var imei: String? = null
    var lastName: String? = null
    var locationMode: Int? = null
    var map: String? = null
    var nationalIcImg: String? = null
    var phoneFormat: PhoneFormat? = null
    var profile: ProfileModel? = null
    var rank: Int = 0
    var referral: ReferralResponse? = null
    var referralHistory: ReferralHistoryResponse? = null
    var report: String? = null
    var tips: Int = 0
    var userId: String? = null
    var verified: Boolean = false

    /**
     * Builds a fresh JSONObject on each call and leaves the fields of this object unchanged.
     */
    @Throws(JSONException::class)
    fun getUserLogin(context: Context, newFleetId: String?=null):JSONObject{
        val jsonObjectLogin = JSONObject()
        val jsonPhone = JSONObject()
        // phoneFormat must be set first, because the !! throws a NullPointerException when it is
        // null.
        jsonPhone.put("country", phoneFormat!!.country)
        jsonPhone.put("number", phoneFormat!!.number)
        jsonObjectLogin.put("phone", jsonPhone)
        // An empty newFleetId counts as absent, so passing "" while fleetId is "abc" sends "abc".
        jsonObjectLogin.put("fleetId", if(newFleetId.isNullOrEmpty()) fleetId else newFleetId)
        // Android's org.json put with a null value removes the key, so a null deviceToken leaves
        // the field out.
        jsonObjectLogin.put("deviceToken", deviceToken)
        jsonObjectLogin.put("appType", "passenger")
        jsonObjectLogin.put("platform", "android")
        jsonObjectLogin.put("rv", "4.6.4312")
        jsonObjectLogin.put("appName", "apptaxi_p")
        // The stored imei is replaced by DeviceUtils.getDeviceId when it is null, empty or
        // "unknown" in any letter case, such as "UNKNOWN".
        jsonObjectLogin.put("ime", if (imei.isNullOrEmpty() || imei.equals("unknown", true)) DeviceUtils.getDeviceId(context) else imei)
        return jsonObjectLogin
    }

    companion object {
        /**
         * Parses json.toString(), so the argument must print as JSON text, such as a JSONObject.
         */
        fun get(json: Any): UserInfo {
            // UserInfo has a no-argument constructor, so Gson keeps the field defaults above for
            // missing keys and ignores keys that match no field.
            return Gson().fromJson(json.toString(), UserInfo::class.java)
        }
    }
}
