/*
 * Builds request payloads from plain values and keeps no state between calls. Socket events get an
 * org.json JSONObject and HTTP calls get a HashMap. Optional values are dropped in two ways:
 * JSONObject.put with a null value leaves the key out, while the map builders add a key only after
 * a null check.
 */
package com.ralvalix.pegasus.data.source.remote

import com.google.android.gms.maps.model.LatLng
import com.ralvalix.pegasus.data.model.user.CreditCard
import org.json.JSONArray
import org.json.JSONObject

/** Builds the payloads of socket emits (JSONObject) and HTTP bodies (HashMap). */
object ServiceUtils {
    /** Adds the stored client credentials ([client id, client secret]) and the fleet to a token request. */
    @JvmStatic
    fun getAuthorization(clientInfo: Array<String?>, fleetId: String?, queries: HashMap<String, Any>): HashMap<String, Any> {
        // getOrNull lets a shorter array skip a key instead of throwing. The caller's map is
        // filled in place, and the same instance is returned.
        clientInfo.getOrNull(0)?.let { queries["client_id"] = it }
        clientInfo.getOrNull(1)?.let { queries["client_secret"] = it }
        fleetId?.let { queries["fleetId"] = it }
        return queries
    }

    /**
     * A null token leaves the object empty, since JSONObject.put with null removes the key.
     */
    @JvmStatic
    fun getTokenMap(deviceToken: String?): JSONObject = JSONObject().put("deviceToken", deviceToken)

    @JvmStatic
    fun getSubscribe(userId: String?): JSONObject = JSONObject().put("userId", userId)

    @JvmStatic
    fun getJSONCancelJob(fleetId: String, bookId: String): JSONObject =
        JSONObject().put("fleetId", fleetId).put("bookId", bookId)

    @JvmStatic
    fun getJSONGetIconOnMap(fleetId: String, vehicleType: String?, pricingType: Int): JSONObject =
        JSONObject().put("fleetId", fleetId).put("vehicleType", vehicleType).put("pricingType", pricingType)

    /** geo is [longitude, latitude], as everywhere the app sends a position. */
    @JvmStatic
    fun getJsonCallSOS(latLng: LatLng, bookId: String?): JSONObject =
        JSONObject().put("bookId", bookId).put("geo", JSONArray().put(latLng.longitude).put(latLng.latitude))

    @JvmStatic
    fun getJSONSendMessage(driverUserId: String, fleetId: String, bookId: String, driverPhone: String?,
                           message: String?, id: String?): JSONObject =
        JSONObject().put("driverUserId", driverUserId).put("fleetId", fleetId).put("bookId", bookId)
            .put("driverPhone", driverPhone).put("message", message).put("id", id)

    /**
     * Without a card, only fleet, booking and payment type are sent, and a null fleetId is left
     * out.
     */
    @JvmStatic
    fun getJSONChangePaymentMethod(fleetId: String?, bookId: String, paymentType: Int, credit: CreditCard?): JSONObject =
        JSONObject().put("fleetId", fleetId).put("bookId", bookId).put("paymentType", paymentType).apply {
            // The token prefers localToken and falls back to crossToken. If both are null, no
            // token key is written.
            credit?.let { put("token", it.localToken ?: it.crossToken).put("cardMask", it.cardMask).put("cardType", it.cardType) }
        }

    /**
     * Every parameter is non-null, so all five keys are always present.
     */
    @JvmStatic
    fun getTopUpObject(data3ds: String, type: String, amount: Double, token: String, currencyISO: String): HashMap<String, Any> =
        hashMapOf<String, Any>("data3ds" to data3ds, "type" to type, "amount" to amount, "token" to token, "currencyISO" to currencyISO)

    @JvmStatic
    fun getWalletInfoObject(currencyISO: String): HashMap<String, Any> = hashMapOf<String, Any>("currencyISO" to currencyISO)

    /** Same shape as the report server's inbox query: paging and fleet at the top, the user in criteria. */
    @JvmStatic
    fun getJSONGetTransactionHistory(from: Int, size: Int, fleetId: String?, userId: String): HashMap<String, Any> =
        hashMapOf<String, Any>("from" to from, "size" to size, "criteria" to hashMapOf("userId" to userId)).apply {
            // fleetId is added only when non-null, so from 0, size 20 and no fleet gives {from=0,
            // size=20, criteria={userId=...}}.
            fleetId?.let { put("fleetId", it) }
        }
}
