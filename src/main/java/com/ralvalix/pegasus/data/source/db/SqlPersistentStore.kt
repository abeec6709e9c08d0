/*
 * Keeps the passenger app's local state in two SQLite databases and a SharedPreferences file,
 * behind the DBSource interface. Models are turned into Gson trees and spread into columns by Spec
 * path maps. They are rebuilt by writing row values back into a tree at the same paths and
 * deserialising it. The User row also keeps the whole tree, so fields without a column survive.
 * Database access goes through q or d, which share one lock, and compound operations hold that
 * same lock around several such calls, relying on its reentrancy. Lenient Gson adapters let
 * booleans and strings read back from the numbers and text SQLite returns.
 */
package com.ralvalix.pegasus.data.source.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import androidx.core.app.NotificationManagerCompat
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.google.gson.TypeAdapter
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.mivitra.mapprovider.model.BookingLocation
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.data.model.OutstandingPaymentSetting
import com.ralvalix.pegasus.data.model.Receipt
import com.ralvalix.pegasus.data.model.ReferralHistoryResponse
import com.ralvalix.pegasus.data.model.ReferralResponse
import com.ralvalix.pegasus.data.model.book.Book
import com.ralvalix.pegasus.data.model.book.BookETA
import com.ralvalix.pegasus.data.model.book.Message
import com.ralvalix.pegasus.data.model.fleet.Currency
import com.ralvalix.pegasus.data.model.fleet.FleetInfo
import com.ralvalix.pegasus.data.model.fleet.PaymentMethod
import com.ralvalix.pegasus.data.model.fleet.TipPaymentMethod
import com.ralvalix.pegasus.data.model.fleet.WalletSetting
import com.ralvalix.pegasus.data.model.revision.RVSSetting
import com.ralvalix.pegasus.data.model.user.CreditCard
import com.ralvalix.pegasus.data.model.user.UserInfo
import com.ralvalix.pegasus.data.network.response.FleetResponse
import com.ralvalix.pegasus.data.network.response.ListCardResponse
import com.ralvalix.pegasus.data.network.response.TermsPolicyResponse
import com.ralvalix.pegasus.data.source.intef.DBSource
import java.lang.reflect.Type
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The device's store: QUp.db (user, fleet, books, cards, receipts, messages, places) and device.db
 * (servers, tokens, device settings). Models go into columns through their Gson JSON; values no
 * column holds live in SharedPreferences beside them. One lock serialises every access.
 *
 * Book status: 0 waiting for a driver, 1 accepted or arrived, 2 picked up, 3 dropped off (waiting
 * to pay). Book type 0 is on demand, any other a reservation.
 */
@Singleton
class SqlPersistentStore @Inject constructor(private val context: Context) : DBSource {

    /**
     * Only used inside q, so every use holds the lock.
     */
    private val qup = QUpDB(context)
    /**
     * Only used inside d, either directly or passed to its companion getFleetId.
     */
    private val device = OldDeviceDB(context)
    /**
     * Holds values that have no column: home and frequent places, the payment method id, the
     * top-up currency, the wallet flag, the tooltip flag, the driver signup value, cached
     * fleet-code responses and whole receipts keyed by bookId.
     */
    private val prefs = context.getSharedPreferences("store", Context.MODE_PRIVATE)
    /**
     * A single monitor covers both databases and the compound prefs updates. synchronized is
     * reentrant, so helpers that call q or d from inside an already locked block do not deadlock.
     */
    private val lock = Any()
    /**
     * Lenient adapters are registered for primitive and boxed Boolean and for String, so values
     * read back from columns (1/0, numbers, nested JSON) still deserialise into model fields
     * declared with those types.
     */
    private val gson: Gson = GsonBuilder()
        .registerTypeAdapter(Boolean::class.javaPrimitiveType, LenientBoolean)
        .registerTypeAdapter(Boolean::class.javaObjectType, LenientBoolean)
        .registerTypeAdapter(String::class.java, LenientString)
        .create()

    // region plumbing
    private fun <T> q(block: (SQLiteDatabase) -> T): T = synchronized(lock) { block(qup.writableDatabase) }

    /**
     * Uses the same lock as q, so this store never touches the two databases concurrently.
     */
    private fun <T> d(block: (SQLiteDatabase) -> T): T = synchronized(lock) { block(device.writableDatabase) }

    /**
     * Reads each row into a JsonObject keyed by column name: integers as longs, floats as doubles,
     * and text through parse. NULL and BLOB columns are left out, so a missing key means null when
     * fromRow rebuilds the model.
     */
    private fun SQLiteDatabase.rows(table: String, where: String? = null, args: Array<String>? = null, order: String? = null, limit: String? = null): List<JsonObject> =
        query(table, null, where, args, null, null, order, limit).use { c ->
            val list = ArrayList<JsonObject>()
            while (c.moveToNext()) list.add(JsonObject().apply {
                for (i in 0 until c.columnCount) when (c.getType(i)) {
                    Cursor.FIELD_TYPE_INTEGER -> addProperty(c.getColumnName(i), c.getLong(i))
                    Cursor.FIELD_TYPE_FLOAT -> addProperty(c.getColumnName(i), c.getDouble(i))
                    // Text that starts with { or [ comes back as a nested element: '[1.5,2.5]'
                    // becomes an array, while 'abc' stays a string primitive.
                    Cursor.FIELD_TYPE_STRING -> add(c.getColumnName(i), parse(c.getString(i)))
                }
            })
            list
        }

    /**
     * Treats the table as a single row and returns that row's column as a string. It returns null
     * when the table is empty or the value is NULL.
     */
    private fun SQLiteDatabase.first(table: String, col: String): String? =
        rawQuery("SELECT $col FROM $table LIMIT 1", null).use { if (it.moveToFirst()) it.getString(0) else null }

    /**
     * With a null where clause, update changes every row, so insert runs only when the table is
     * empty; this keeps the settings tables at one row.
     */
    private fun SQLiteDatabase.upsert(table: String, cv: ContentValues, where: String? = null, args: Array<String>? = null) {
        if (update(table, cv, where, args) == 0) insert(table, null, cv)
    }

    /**
     * Single-column readers for the one-row User, FleetInfo and device tables.
     */
    private fun user(col: String) = q { it.first("User", col) }
    private fun fleet(col: String) = q { it.first("FleetInfo", col) }
    private fun dev(col: String) = d { it.first("device", col) }
    /**
     * The writers upsert with no where clause, so they change the single row or create it.
     */
    private fun setUser(vararg v: Pair<String, Any?>) = q { it.upsert("User", values(*v)) }
    private fun setFleet(vararg v: Pair<String, Any?>) = q { it.upsert("FleetInfo", values(*v)) }
    private fun setDev(vararg v: Pair<String, Any?>) = d { it.upsert("device", values(*v)) }
    /**
     * Null and empty both count as unset and fall back to the string resource.
     */
    private fun orDefault(value: String?, res: Int) = if (value.isNullOrEmpty()) context.getString(res) else value

    /**
     * Booleans are stored as 1/0 so flag reads them back. Any other object, such as a model or a
     * list, is stored as its Gson JSON text, which parse turns back into a tree.
     */
    private fun values(vararg v: Pair<String, Any?>) = ContentValues().apply {
        v.forEach { (k, x) ->
            when (x) {
                null -> putNull(k)
                is String -> put(k, x)
                is Int -> put(k, x)
                is Long -> put(k, x)
                is Double -> put(k, x)
                is Boolean -> put(k, if (x) 1 else 0)
                else -> put(k, gson.toJson(x))
            }
        }
    }

    /**
     * Text that looks like JSON but fails to parse is kept as a plain string instead of throwing.
     */
    private fun parse(text: String?): JsonElement = when {
        text == null -> JsonNull.INSTANCE
        text.startsWith("{") || text.startsWith("[") -> try {
            JsonParser.parseString(text)
        } catch (e: Exception) {
            JsonPrimitive(text)
        }
        else -> JsonPrimitive(text)
    }

    /**
     * Null or non-primitive elements give null; numbers come back in string form, so a stored 3
     * reads as "3".
     */
    private fun str(e: JsonElement?) = if (e is JsonPrimitive) e.asString else null

    /**
     * Accepts "1" and "true" in any case; null, "0" and every other value are false.
     */
    private fun flag(s: String?) = s == "1" || s.equals("true", true)
    /**
     * A null model, or one that serialises to a list or a primitive, becomes an empty object, so
     * at and put never start from null.
     */
    private fun tree(model: Any?): JsonObject = (model?.let { gson.toJsonTree(it) } as? JsonObject) ?: JsonObject()
    /**
     * Malformed or mismatched JSON yields null rather than an exception, so a single bad column
     * does not break a read.
     */
    private fun <T> model(json: JsonElement?, type: Type): T? =
        if (json == null || json.isJsonNull) null else try { gson.fromJson<T>(json, type) } catch (e: Exception) { null }

    private fun <T> model(text: String?, type: Type): T? = model(text?.let { parse(it) }, type)

    /** Columns and the JSON paths (dot-separated, array index as a number) of the model fields they hold. */
    private class Spec(text: String) {
        // Each whitespace-separated token is col=path. A bare token maps the column to a path of
        // the same name, because substringBefore and substringAfter return the whole token when
        // '=' is absent. For example, 'p_lat=pickup.geo.1' gives (p_lat, pickup.geo.1) and
        // 'status' gives (status, status).
        val cols = text.trim().split(Regex("\\s+")).map { it.substringBefore('=') to it.substringAfter('=') }
        // Selects one subtree's columns; for example, 'destination.' picks the d_ columns of BOOK.
        fun only(prefix: String) = cols.filter { it.second.startsWith(prefix) }
    }

    /**
     * Follows one segment per key, where a numeric segment indexes an array. A missing key, an
     * index past the end, or a primitive part-way along gives null. For example, 'pickup.geo.1' on
     * {pickup:{geo:[3.0,4.0]}} yields 4.0.
     */
    private fun JsonElement.at(path: String): JsonElement? = path.split('.').fold(this as JsonElement?) { e, k ->
        when (e) {
            is JsonObject -> e.get(k)
            is JsonArray -> k.toIntOrNull()?.takeIf { it < e.size() }?.let { e[it] }
            else -> null
        }
    }

    /**
     * Builds any missing containers on the way to the leaf. Whether the next segment is numeric
     * decides between an array and an object, and an existing primitive in the way is replaced.
     */
    private fun JsonElement.put(path: String, v: JsonElement) {
        val keys = path.split('.')
        var cur: JsonElement = this
        keys.forEachIndexed { i, k ->
            val child = if (i == keys.lastIndex) v
            else cur.at(k)?.takeIf { it.isJsonObject || it.isJsonArray } ?: if (keys[i + 1].toIntOrNull() != null) JsonArray() else JsonObject()
            val parent = cur
            if (parent is JsonObject) parent.add(k, child)
            else if (parent is JsonArray) {
                val n = k.toInt()
                // Pads with 0.0 up to the index so that set stays in range. Writing geo.1 into an
                // empty array gives [0.0, value], and the later geo.0 column then fills slot 0.
                while (parent.size() <= n) parent.add(0.0)
                parent.set(n, child)
            }
            // Moves to the child just attached, so later segments write into the same tree in
            // place.
            cur = child
        }
    }

    /**
     * Flattens the tree into column values along each Spec path. When nulls is false, missing or
     * null paths are left out, so an update keeps the stored column instead of clearing it.
     */
    private fun toValues(json: JsonElement, cols: List<Pair<String, String>>, nulls: Boolean = true) = ContentValues().apply {
        cols.forEach { (col, path) ->
            val e = json.at(path)
            when {
                e == null || e.isJsonNull -> if (nulls) putNull(col)
                e is JsonPrimitive && e.isBoolean -> put(col, if (e.asBoolean) 1 else 0)
                // Whole numbers are stored as integers so later string reads give "5" rather than
                // "5.0" and toIntOrNull succeeds. So 5.0 is stored as 5 while 2.5 stays REAL; the
                // 1e15 bound keeps the value within exact double range.
                e is JsonPrimitive && e.isNumber -> e.asDouble.let { if (it % 1.0 == 0.0 && Math.abs(it) < 1e15) put(col, it.toLong()) else put(col, it) }
                e is JsonPrimitive -> put(col, e.asString)
                else -> put(col, e.toString())
            }
        }
    }

    /**
     * Writes each present column value at its path over base. Fields kept elsewhere, such as a
     * whole receipt or user settings, therefore survive unless a column overrides them.
     */
    private fun fromRow(row: JsonObject, spec: Spec, base: JsonObject = JsonObject()) = base.apply {
        spec.cols.forEach { (col, path) -> row.get(col)?.let { put(path, it) } }
    }

    /**
     * Rows that fail to deserialise are dropped instead of failing the whole list.
     */
    private fun <T> SQLiteDatabase.models(table: String, spec: Spec, type: Type, where: String? = null, args: Array<String>? = null, order: String? = null, limit: String? = null): List<T> =
        rows(table, where, args, order, limit).mapNotNull { model<T>(fromRow(it, spec), type) }

    /**
     * Null items are skipped. Insert never removes earlier rows, so callers delete first wherever
     * duplicates matter.
     */
    private fun SQLiteDatabase.insertAll(table: String, spec: Spec, items: List<Any?>) =
        items.filterNotNull().forEach { insert(table, null, toValues(tree(it), spec.cols)) }
    // endregion

    // region user
    private fun userTree(): JsonObject? = q { db -> db.first("User", "dataObjEncode")?.let { parse(it) as? JsonObject } }

    private fun putUser(tree: JsonObject) = q { db ->
        val old = db.first("User", "userId")
        // A stored row for a different userId is deleted first, so the upsert then inserts a fresh
        // row instead of overwriting columns the new user lacks.
        if (old != null && old != str(tree.get("userId"))) db.delete("User", null, null)
        db.upsert("User", toValues(tree, USER.cols).apply {
            put("dataObjEncode", tree.toString())
            // fullPhone is derived from the phone and country values already flattened into this
            // ContentValues.
            put("fullPhone", fullPhone(getAsString("countryPCode"), getAsString("phone")))
        })
    }

    /**
     * Formats to E.164 using the upper-cased country as the region. An empty number gives null,
     * and a parse failure keeps the raw number.
     */
    private fun fullPhone(country: String?, number: String?): String? = if (number.isNullOrEmpty()) null else try {
        PhoneNumberUtil.getInstance().run { format(parse(number, country?.uppercase()), PhoneNumberUtil.PhoneNumberFormat.E164) }
    } catch (e: Exception) {
        number
    }

    /**
     * Reads, edits and writes back under one lock so concurrent edits cannot interleave; does
     * nothing when no user is stored.
     */
    private fun editUser(edit: (JsonObject) -> Unit) = synchronized(lock) { userTree()?.let { edit(it); putUser(it) }; Unit }

    override fun getUserInfo(): UserInfo? = model(userTree(), UserInfo::class.java)

    override fun isHaveUserData() = q { it.first("User", "userId") }.isNullOrEmpty().not()

    override fun getDeviceToken() = user("deviceToken") ?: ""

    /**
     * The fleetId falls back to the device database value when the user row has none.
     */
    override fun getUserIdAndFleetId() = hashMapOf<String?, String?>("userId" to user("userId"), "fleetId" to (user("fleetId") ?: getFleetId()))

    override fun getCorporateId() = user("corporateId") ?: ""

    override fun getEmailDefault() = user("email") ?: ""

    /**
     * corporateInfoStatus is flattened from corporateInfo.status. Only status 1 together with a
     * non-empty corporateId counts as active.
     */
    override fun isCorporateActive() = getCorporateId().isNotEmpty() && user("corporateInfoStatus") == "1"

    override fun isDispatchImmediate() = flag(user("dispatchImmediate"))

    override fun getFullPhone() = user("fullPhone")

    override fun isBannersON() = flag(user("addBannerAdsPegasus"))

    override fun getLocationMode() = user("locationMode")?.toIntOrNull() ?: 0

    /**
     * Stores the user, then the fleetInfo nested in it with its currencies and payment clearance
     * houses, then the cards, all under one lock so readers never see them half-written.
     */
    override fun addUserInfo(userInfo: UserInfo) = synchronized(lock) {
        val tree = tree(userInfo)
        putUser(tree)
        // googleKeys entries are copied into fleetInfo only where fleetInfo lacks that key, so
        // fleetInfo's own values win.
        tree.getAsJsonObject("fleetInfo")?.let { info ->
            (tree.get("googleKeys") as? JsonObject)?.entrySet()?.forEach { (k, v) -> if (!info.has(k)) info.add(k, v) }
            q { db ->
                db.upsert("FleetInfo", toValues(info, FLEET.cols, false))
                // Each nested array replaces its whole table, but only when the array is present;
                // when it is absent, the old rows stay.
                mapOf("currencies" to ("Currency" to CURRENCY), "paymentClearanceHouses" to ("PaymentMethod" to PAYMENT)).forEach { (key, t) ->
                    (info.get(key) as? JsonArray)?.let { list ->
                        db.delete(t.first, null, null)
                        list.forEach { db.insert(t.first, null, toValues(it, t.second.cols)) }
                    }
                }
            }
        }
        // Cards are replaced only when credits is non-null.
        userInfo.credits?.let { cards -> q { db -> db.delete("Card", null, null); db.insertAll("Card", CARD, cards) } }
        Unit
    }

    /**
     * Only the PROFILE_KEYS present in the new info overwrite the stored tree; every other stored
     * field is kept.
     */
    override fun updatePassengerInfo(userInfo: UserInfo) = editUser { stored ->
        val fresh = tree(userInfo)
        PROFILE_KEYS.forEach { k -> fresh.get(k)?.let { stored.add(k, it) } }
    }

    override fun clearAllUserInfo(context: Context) = synchronized(lock) {
        qup.clearAllTables()
        // Only these session columns of the device row are nulled; the server, client, fleet id
        // and phone columns remain.
        setDev("tokenResponse" to null, "expiredAccessToken" to null, "SOSNumber" to null, "isShareLocation" to null,
            "RatingID" to null, "DriverStars" to null, "VehicleStars" to null, "RatingComment" to null,
            "isChange" to null, "currentCorporateName" to null, "BBLCorporateName" to null, "isBBLCorporate" to null)
        // Removes the places and the payment and wallet prefs; the tooltip, driver signup,
        // fleet-code and receipt entries stay.
        prefs.edit().remove(HOME).remove(FREQUENT).remove(METHOD_ID).remove(CURRENCY_TOPUP).remove(WALLET_CHANGED).apply()
        // Uses the context passed in, not the injected one, to cancel every notification the app
        // shows.
        NotificationManagerCompat.from(context).cancelAll()
    }

    /** Drops everything tied to the current fleet, keeping the signed-in user, so the next register fetches it afresh. */
    override fun reset() = synchronized(lock) {
        // Clears the fleet-bound tables and leaves User and RecentLocation rows in place.
        q { db ->
            listOf("UserSetting", "FleetSetting", "FleetInfo", "PaymentMethod", "Currency", "Card", "Book", "Receipt", "Message", "Banner")
                .forEach { db.delete(it, null, null) }
            // The saved card list response is kept in the User row, so it is cleared here while
            // the user row stays.
            db.update("User", values("modelListCard" to null), null, null)
        }
        // Unlike clearAllUserInfo, this keeps the home and frequent places.
        prefs.edit().remove(METHOD_ID).remove(CURRENCY_TOPUP).remove(WALLET_CHANGED).apply()
    }

    override fun updateCorporateId(corporateID: String, status: Int) = editUser {
        it.addProperty("corporateId", corporateID)
        // put creates corporateInfo when it is missing, and putUser then flattens the nested
        // status into the corporateInfoStatus column.
        it.put("corporateInfo.status", JsonPrimitive(status))
    }

    override fun removeCorporate() = editUser {
        it.remove("corporateId")
        // After putUser, the corporate columns become NULL, because their paths are gone and nulls
        // defaults to true.
        it.remove("corporateInfo")
    }

    override fun updateICImageDB(url: String?) = editUser { it.addProperty("nationalIcImg", url) }

    override fun getBookingNumber() = user("bookingNumber")?.toIntOrNull() ?: 0

    /**
     * The read and the write share one lock, so two concurrent calls cannot both read the same
     * number. For example, 4 becomes 5, and a missing or non-numeric value counts as 0.
     */
    override fun updateBookingNumber() = synchronized(lock) { setUser("bookingNumber" to getBookingNumber() + 1) }

    override fun isConfirmShare() = flag(user("isConfirmShare"))

    override fun updateConfirmShare(isShare: Boolean) = setUser("isConfirmShare" to isShare)

    /**
     * Going through editUser updates both the tree and the tips column that getTip reads.
     */
    override fun updateTip(tip: Int) = editUser { it.addProperty("tips", tip) }

    override fun getTip() = user("tips")?.toIntOrNull() ?: 0

    /**
     * A null mode is stored as JSON null, so the column becomes NULL and getLocationMode returns
     * 0.
     */
    override fun updateLocationMode(locationModePax: Int?) = editUser { it.addProperty("locationMode", locationModePax) }

    override fun getListCardResponse(): ListCardResponse? = model(user("modelListCard"), ListCardResponse::class.java)

    /**
     * Stored as the model's JSON text in the User row; reset clears it.
     */
    override fun addListCardResponse(model: ListCardResponse) = setUser("modelListCard" to model)
    // endregion

    // region device and servers
    override fun getFleetId() = d { OldDeviceDB.getFleetId(it) }

    /**
     * A missing or empty column falls back to the built-in default server resource; the next three
     * getters work the same way.
     */
    override fun getServer() = orDefault(dev("server"), R.string.default_server)

    override fun getServerReport() = orDefault(dev("server_report"), R.string.default_report_server)

    override fun getImageUrl() = orDefault(dev("server_image"), R.string.default_image_server)

    override fun getServerLocation() = orDefault(dev("server_location"), R.string.default_location_server)

    override fun getPhoneNumberAndCountry() = arrayOf(dev("phone_number"), dev("country"))

    override fun addPhoneNumberAndCountry(phoneNumber: String, country: String) = setDev("phone_number" to phoneNumber, "country" to country)

    override fun isUpdateAppReminded() = flag(dev("remided"))

    override fun setAppUpdateReminded() = setDev("remided" to true)

    override fun getClientInfo() = arrayOf(dev("client_id"), dev("client_secret"))

    override fun updateClientId(clientId: String) = setDev("client_id" to clientId)

    /**
     * Values come from the first device row, with null for any missing column; the returned order
     * follows this list.
     */
    override fun getTestingInfo() = d { db ->
        val row = db.rows("device").firstOrNull() ?: JsonObject()
        arrayOf("server", "server_name", "fleetId", "server_location", "client_id", "client_secret", "server_report")
            .map { str(row.get(it)) }.toTypedArray()
    }

    override fun addTestingInfo(newServer: String, serverName: String, fleetId: String, newServerLocation: String, clientID: String, clientSecret: String, report: String) =
        setDev("server" to newServer, "server_name" to serverName, "fleetId" to fleetId, "server_location" to newServerLocation,
            "client_id" to clientID, "client_secret" to clientSecret, "server_report" to report)

    /**
     * The driver signup value is kept in prefs rather than the device row.
     */
    override fun addTestingInfo(server: String?, serverLocation: String?, report: String?, driver_signup: String?) {
        setDev("server" to server, "server_location" to serverLocation, "server_report" to report)
        prefs.edit().putString(DRIVER_SIGNUP, driver_signup).apply()
    }

    override fun getTermsModel(): TermsPolicyResponse? = model(dev("termsModel"), TermsPolicyResponse::class.java)

    override fun isShowToolTip() = !prefs.getBoolean(TOOLTIP_HIDDEN, false)

    override fun hideToolTip() = prefs.edit().putBoolean(TOOLTIP_HIDDEN, true).apply()

    /**
     * Writes both the device row and the user tree under one lock so they agree.
     */
    override fun updateFleetId(fleetId: String) = synchronized(lock) {
        setDev("fleetId" to fleetId)
        editUser { it.addProperty("fleetId", fleetId) }
    }

    override fun addFleetCode(fleetCode: String) = setDev("fleetId" to fleetCode)

    /**
     * trackUrl is overwritten even when it is null, while the map url is applied only when
     * non-empty, so an empty value keeps the earlier location server.
     */
    override fun addImageUrl(imageUrl: String, token: String?, trackUrl: String?, mapUrl: String?) {
        setDev("server_image" to imageUrl, "trackUrl" to trackUrl)
        token?.let { addMapToken(it) }
        if (!mapUrl.isNullOrEmpty()) setDev("server_location" to mapUrl)
    }

    override fun isShareLocation() = flag(dev("isShareLocation"))

    override fun updateShareLocation(isShare: Boolean) = setDev("isShareLocation" to isShare)

    override fun getRatingValue() = arrayOf(dev("DriverStars"), dev("VehicleStars"), dev("RatingComment"), dev("RatingID"))

    /**
     * Star counts are stored as text.
     */
    override fun addRatingValue(driverStars: Int, vehicleStars: Int, comment: String, ratingID: String) =
        setDev("DriverStars" to driverStars.toString(), "VehicleStars" to vehicleStars.toString(), "RatingComment" to comment, "RatingID" to ratingID)

    override fun deleteRatingValue() = setDev("DriverStars" to null, "VehicleStars" to null, "RatingComment" to null, "RatingID" to null)

    override fun getSOSNumberSaved() = dev("SOSNumber")

    override fun addSOSNumber(number: String) = setDev("SOSNumber" to number)

    override fun deleteSOSNumber() = setDev("SOSNumber" to null)
    // endregion

    // region tokens
    override fun getTokenMap() = dev("tokenMapProvider") ?: ""

    override fun addMapToken(tokenMapProvider: String) = setDev("tokenMapProvider" to tokenMapProvider)

    /**
     * Accepts either the snake_case or the camelCase key; an unparsable token or a missing key
     * gives an empty string.
     */
    override fun getAccessToken() = (parse(dev("tokenResponse")) as? JsonObject)?.let { str(it.get("access_token") ?: it.get("accessToken")) } ?: ""

    override fun saveToken(addition: String) {
        // expires_in is taken as seconds, with 3600 as the default when it is missing or not a
        // number. For example, 1800 saved at time T sets the expiry to T + 1,800,000 ms.
        val expiresIn = (parse(addition) as? JsonObject)?.let { str(it.get("expires_in") ?: it.get("expiresIn")) }?.toLongOrNull() ?: 3600L
        setDev("tokenResponse" to addition, "expiredAccessToken" to System.currentTimeMillis() + expiresIn * 1000)
    }

    /**
     * A missing expiry counts as expired, and so does an expiry equal to the current time.
     */
    override fun isAccessTokenExpired() = (dev("expiredAccessToken")?.toLongOrNull() ?: 0L) <= System.currentTimeMillis()
    // endregion

    // region revision settings and fleet-code cache
    override fun getRvsSetting(): RVSSetting? = q { db ->
        val fleet = db.rows("FleetSetting").firstOrNull()
        if (fleet == null) null
        else model<RVSSetting>(fromRow(fleet, FLEET_RVS, fromRow(db.rows("UserSetting").firstOrNull() ?: JsonObject(), USER_RVS)), RVSSetting::class.java)
    }

    override fun addRvsSetting(rvsSetting: RVSSetting) = q { db ->
        val json = tree(rvsSetting)
        // One RVSSetting tree is split across two single-row tables by the user. and fleet.
        // prefixes of the paths.
        db.upsert("UserSetting", toValues(json, USER_RVS.cols))
        db.upsert("FleetSetting", toValues(json, FLEET_RVS.cols))
    }

    /**
     * The cached value is wrapped as a response with returnCode 200 so getFleetResponse can
     * deserialise it as a FleetResponse. The key is prefix + server + "|" + fleetCode, for example
     * "fleetCode:srv|ABC", and the "|" keeps server and code apart.
     */
    override fun addFleetResponse(fleetCode: String, countryCode: String, termAndPolicy: TermsPolicyResponse?, active: Boolean, server: String) {
        val response = JsonObject().apply {
            add("termAndPolicy", gson.toJsonTree(termAndPolicy))
            addProperty("countryCode", countryCode)
            addProperty("isActive", active)
        }
        prefs.edit().putString(FLEET_CODE + server + "|" + fleetCode,
            JsonObject().apply { add("response", response); addProperty("returnCode", 200) }.toString()).apply()
        // The terms are also stored in the device row, so getTermsModel works without knowing the
        // fleet code.
        setDev("termsModel" to termAndPolicy?.let { gson.toJson(it) })
    }

    override fun getFleetResponse(fleetCode: String, server: String): FleetResponse? =
        model(prefs.getString(FLEET_CODE + server + "|" + fleetCode, null), FleetResponse::class.java)
    // endregion

    // region fleet info and flags
    private fun setting(key: String) = (parse(fleet("generalSetting")) as? JsonObject)?.get(key)

    private fun settingOn(key: String) = flag(str(setting(key)))

    private fun <T> fleetModel(col: String, type: Type): T? = model(fleet(col), type)

    override fun getCountryCode() = fleet("getCountryCode")

    override fun addCountryCode(code: String) = setFleet("getCountryCode" to code)

    override fun getFleetName() = fleet("name") ?: ""

    override fun getFleetPhone() = fleet("phone") ?: ""

    override fun getUnitDistance() = fleet("unitDistance") ?: ""

    override fun getTextWaitingStatus() = fleet("waitingForProcessLabel") ?: ""

    override fun isDispatch3rd() = flag(fleet("dispatch3rd"))

    override fun is3rdLocation() = flag(fleet("isPartyLoc"))

    override fun isCarTypeInfo() = flag(fleet("carTypeInfo"))

    override fun is24h() = flag(fleet("format24Hour"))

    override fun isMultiGateWay() = flag(fleet("multiGateway"))

    override fun isShowVehicleRate() = flag(fleet("carRating"))

    override fun isOneBookDemand() = flag(fleet("oneActiveOnDemandBooking"))

    override fun isTipActive() = flag(fleet("tipActive"))

    override fun getRemindPaxToRate() = flag(fleet("remindPaxToRate"))

    override fun isShowButtonTrack() = flag(fleet("showTrackLink"))

    /**
     * Order is the track link flag, then the wrong passenger flag.
     */
    override fun isShowTrackAndWrongPsg() = booleanArrayOf(flag(fleet("showTrackLink")), flag(fleet("wrongPsg")))

    override fun isShowCompany() = flag(fleet("showCompany"))

    override fun getGoogleAddressFormat() = fleet("googleAddress")?.toIntOrNull() ?: 0

    override fun getMaximumBookAhead() = fleet("maximumBookAhead")?.toLongOrNull() ?: 0L

    /**
     * Six columns in this fixed order, with null for any that are missing.
     */
    override fun getGoogleKey() = arrayOf("googleKey", "clientId", "secretKey", "pGoogleKey", "pClientId", "pSecretKey").map { fleet(it) }.toTypedArray()

    override fun getSOSNumberDefault() = fleet("SOSDefault")

    override fun isRequireCreditCardBooking() = settingOn("requireCreditCard")

    override fun isShowPromo() = settingOn("showPromo")

    override fun isSwitchMap() = settingOn("switchMap")

    override fun isOptionalEmail() = settingOn("optionalEmail")

    override fun getRequireGender() = settingOn("requireGender")

    override fun getRequireIC() = settingOn("requireIC")

    override fun getRequireICImage() = settingOn("requireICImage")

    override fun getHideFareCorpoBooking() = settingOn("hideFareCorporate")

    override fun isMOFOn() = settingOn("mof")

    override fun getAllowICImage() = settingOn("allowICImage")

    override fun isDisableHourlyRate() = settingOn("disableHourlyRate")

    override fun isShowAdvanceInfo() = settingOn("showAdvanceInfo")

    override fun isShowCorporate() = settingOn("showCorporate")

    override fun isSOSTurnOn() = settingOn("sos")

    /**
     * bookId("1") runs WHERE 1, which yields the first book by rowid whatever its status.
     */
    override fun getFirstBooking() = bookId("1") ?: ""

    override fun getAdditionalService(): FleetInfo.AdditionalService? = fleetModel("additionalService", FleetInfo.AdditionalService::class.java)

    override fun updateAdditionService(additionalService: FleetInfo.AdditionalService?) = setFleet("additionalService" to additionalService)

    override fun getAboutSetting(): FleetInfo.AboutSetting? = fleetModel("aboutSetting", FleetInfo.AboutSetting::class.java)

    override fun addAboutSetting(aboutSetting: FleetInfo.AboutSetting?) = setFleet("aboutSetting" to aboutSetting)

    override fun getOutStandingSetting(): OutstandingPaymentSetting? = fleetModel("outstandingSetting", OutstandingPaymentSetting::class.java)

    override fun getModelSyncProfile(): FleetInfo.SyncPaxProfile? = fleetModel("SyncPaxProfile", FleetInfo.SyncPaxProfile::class.java)

    override fun getLimitPOBDistance(): FleetInfo.LimitPOBDistance? = fleetModel("limitPOBDistance", FleetInfo.LimitPOBDistance::class.java)

    override fun getValueDefaultTipAfterRide(): List<FleetInfo.ModelTipDefault>? =
        fleetModel("tipDefaultValues", object : TypeToken<List<FleetInfo.ModelTipDefault>>() {}.type)

    override fun getWalletSetting(): WalletSetting? = fleetModel("walletSettingModel", WalletSetting::class.java)

    override fun getTipPaymentMethod(): TipPaymentMethod? = fleetModel("tipPaymentMethod", TipPaymentMethod::class.java)
    // endregion

    // region cards, payment methods, currencies, wallet
    private fun cardSide(isAffiliate: Boolean) = if (isAffiliate) "c_braintreeCrossToken" else "c_braintreeLocalToken"

    private fun cards(where: String, args: Array<String>? = null): ArrayList<CreditCard?> =
        ArrayList<CreditCard?>(q { it.models<CreditCard>("Card", CARD, CreditCard::class.java, where, args) })

    /**
     * A card counts for a side only when that side's token column is non-empty; IFNULL turns NULL
     * into '' so both kinds are excluded.
     */
    override fun isCardEmpty(isCrossZone: Boolean) = cards("IFNULL(${cardSide(isCrossZone)}, '') != ''").isEmpty()

    override fun getCreditCards(isAffiliate: Boolean) = cards("IFNULL(${cardSide(isAffiliate)}, '') != ''")

    /**
     * c_default is 1 only for cards stored with isDefault true, because booleans are flattened to
     * 1/0.
     */
    override fun cardDefault(isAffiliate: Boolean) = cards("IFNULL(${cardSide(isAffiliate)}, '') != '' AND c_default = 1").firstOrNull()

    /**
     * Replaces both tables wholesale inside one q, so the lock covers both the deletes and the
     * inserts.
     */
    override fun addCreditCards(creditCards: List<CreditCard?>, paymentMethods: List<PaymentMethod?>) = q { db ->
        db.delete("Card", null, null)
        db.delete("PaymentMethod", null, null)
        db.insertAll("Card", CARD, creditCards)
        db.insertAll("PaymentMethod", PAYMENT, paymentMethods)
    }

    /**
     * Flattens the card to find its token; the local token takes precedence over the cross token.
     */
    private fun tokenOf(card: CreditCard) = toValues(tree(card), CARD.cols).let {
        it.getAsString("c_braintreeLocalToken")?.let { t -> "c_braintreeLocalToken" to t } ?: it.getAsString("c_braintreeCrossToken")?.let { t -> "c_braintreeCrossToken" to t }
    }

    override fun addCreditCard(creditCard: CreditCard): Boolean = q { db ->
        val key = tokenOf(creditCard)
        // A token that is already stored returns false without inserting, while a card with no
        // token is always inserted. An insert failure also returns false.
        if (key != null && db.rows("Card", "${key.first} = ?", arrayOf(key.second)).isNotEmpty()) false
        else db.insert("Card", null, toValues(tree(creditCard), CARD.cols)) != -1L
    }

    override fun editCreditCard(creditCard: CreditCard) = q { db ->
        val key = tokenOf(creditCard) ?: return@q
        db.update("Card", toValues(tree(creditCard), CARD.cols), "${key.first} = ?", arrayOf(key.second))
        Unit
    }

    override fun deleteCardLocal(creditCard: CreditCard, token: String?) = q { db ->
        val key = token ?: tokenOf(creditCard)?.second ?: return@q
        db.delete("Card", "c_braintreeLocalToken = ? OR c_braintreeCrossToken = ?", arrayOf(key, key))
        Unit
    }

    /**
     * Sets c_default to 1 on the card whose token matches and to 0 on every other card holding a
     * token on the same side. Cards without a token on that side keep their value.
     */
    private fun setDefault(col: String, token: String) = q { db ->
        db.execSQL("UPDATE Card SET c_default = CASE WHEN $col = ? THEN 1 ELSE 0 END WHERE IFNULL($col, '') != ''", arrayOf(token))
    }

    override fun updateCreditCardDefault(localToken: String) = setDefault("c_braintreeLocalToken", localToken)

    override fun updateCreditCardDefaultCross(localToken: String) = setDefault("c_braintreeCrossToken", localToken)

    override fun getPaymentMethod(pType: String): PaymentMethod? =
        q { it.models<PaymentMethod>("PaymentMethod", PAYMENT, PaymentMethod::class.java, "p_type = ?", arrayOf(pType)) }.firstOrNull()

    override fun getListPaymentMethod(): List<PaymentMethod>? = q { it.models("PaymentMethod", PAYMENT, PaymentMethod::class.java) }

    override fun getListCurrencies(): List<Currency>? = q { it.models("Currency", CURRENCY, Currency::class.java) }

    override fun getMethodDefaultID() = prefs.getString(METHOD_ID, null)

    override fun addMethodId(id: String) = prefs.edit().putString(METHOD_ID, id).apply()

    override fun getCurrencyTopup() = prefs.getString(CURRENCY_TOPUP, null)

    override fun addCurrencyTopup(currency: String) = prefs.edit().putString(CURRENCY_TOPUP, currency).apply()

    override fun isWalletBalanceUpdate() = prefs.getBoolean(WALLET_CHANGED, false)

    override fun updateFlagWLBL(flag: Boolean) = prefs.edit().putBoolean(WALLET_CHANGED, flag).apply()
    // endregion

    // region books
    private fun books(where: String? = null, args: Array<String>? = null, limit: String? = null): List<Book> =
        q { it.models("Book", BOOK, Book::class.java, where, args, "rowid", limit) }

    /**
     * The condition is placed in the SQL text without arguments; each caller here passes a fixed
     * literal. Returns the first match by rowid, or null.
     */
    private fun bookId(where: String) = q { it.rawQuery("SELECT bookId FROM Book WHERE $where ORDER BY rowid LIMIT 1", null).use { c -> if (c.moveToFirst()) c.getString(0) else null } }

    /**
     * Updates only; a bookId that is not stored changes nothing.
     */
    private fun setBook(bookId: String, cv: ContentValues) = q { it.update("Book", cv, "bookId = ?", arrayOf(bookId)); Unit }

    /**
     * Writes only the destination columns. nulls stays true, so fields absent from the destination
     * are cleared.
     */
    private fun destValues(destination: BookingLocation?) =
        toValues(JsonObject().apply { add("destination", gson.toJsonTree(destination)) }, BOOK.only("destination."))

    override fun isBookNotEmpty() = q { it.rawQuery("SELECT COUNT(*) FROM Book", null).use { c -> c.moveToFirst() && c.getInt(0) > 0 } }

    override fun getHasWTPBook() = bookId("status = 3")

    /**
     * A NULL type or status counts as 0, so an on-demand book with unknown status is treated as
     * active; statuses 0 through 2 match.
     */
    override fun getHasOnActiveBook() = bookId("IFNULL(type, 0) = 0 AND IFNULL(status, 0) BETWEEN 0 AND 2")

    override fun getHasOnDemandBook() = bookId("IFNULL(type, 0) = 0") != null

    /**
     * Uses SQLite's "offset,count" form: skip 20 with limit 10 gives rows 21 to 30 in rowid order.
     */
    override fun getAllBookLocal(limit: Int, skip: Int): List<Book?> = books(limit = "$skip,$limit")

    override fun getBook(bookID: String) = books("bookId = ?", arrayOf(bookID)).firstOrNull()

    override fun cleanBook() = q { it.delete("Book", null, null); Unit }

    override fun addListBooking(books: List<Book?>) = q { it.insertAll("Book", BOOK, books) }

    /**
     * Deletes and then inserts, so a re-added book moves to the end of rowid order.
     */
    override fun addBook(book: Book) = q { db ->
        book.bookId?.let { db.delete("Book", "bookId = ?", arrayOf(it)) }
        db.insertAll("Book", BOOK, listOf(book))
    }

    override fun deleteBook(bookID: String) = q { it.delete("Book", "bookId = ?", arrayOf(bookID)); Unit }

    override fun updateBook(book: Book) = q { db ->
        val id = book.bookId ?: return@q
        // nulls is false, so fields missing from this book keep their stored values; a book with
        // no row yet is inserted.
        db.upsert("Book", toValues(tree(book), BOOK.cols, false), "bookId = ?", arrayOf(id))
    }

    override fun updateBook(bookId: String, typeRate: Int, bookETA: BookETA) = setBook(bookId, values("etaTypeRate" to typeRate, "book_eta" to bookETA))

    override fun updateStatus(bookId: String, status: Int) = setBook(bookId, values("status" to status))

    /**
     * Stored as the text "true"/"false" rather than 1/0; both flag and LenientBoolean read either
     * form.
     */
    override fun updateStatus(bookId: String, stopDispatch: Boolean) = setBook(bookId, values("stoppedDispatch" to stopDispatch.toString()))

    override fun updateStatus(bookId: String, destination: BookingLocation?) =
        setBook(bookId, (if (destination != null) destValues(destination) else ContentValues()).apply { put("status", 3) })

    override fun updateNote(bookId: String, note: String) = setBook(bookId, values("note" to note))

    override fun updateDestination(bookId: String, destination: BookingLocation) = setBook(bookId, destValues(destination))

    override fun updateExDestinationLocal(bookId: String, locations: List<BookingLocation>) = setBook(bookId, values("exDes" to locations))

    override fun updateShareLocationByBook(bookId: String, isShare: Boolean) = setBook(bookId, values("isShareLocationByBook" to isShare.toString()))

    override fun updateTipBook(bookId: String, tip: Int) = setBook(bookId, values("tip" to tip))

    override fun updatePaymentInfo(bookId: String, paymentType: Int, cardMask: String?, cardType: String?) =
        setBook(bookId, values("paymentType" to paymentType, "cardMask" to cardMask, "cardType" to cardType))
    // endregion

    // region receipts and rating
    /** Fields no Receipt column holds (addresses, times, hideFare) come from the whole receipt kept in prefs by bookId. */
    private fun receipts(where: String? = null, args: Array<String>? = null): List<Receipt> = q { db ->
        db.rows("Receipt", where, args, "rowid").mapNotNull { row ->
            val whole = parse(prefs.getString(RECEIPT_KEY + str(row.get("bookId")), null)) as? JsonObject ?: JsonObject()
            // Column values are written over the whole receipt, so a column wins wherever both
            // hold the same field.
            model<Receipt>(fromRow(row, RECEIPT, whole), Receipt::class.java)
        }
    }

    override fun getReceiptOnTop() = receipts().firstOrNull()

    override fun getReceipt(bookId: String) = receipts("bookId = ?", arrayOf(bookId)).firstOrNull()

    /**
     * A receipt without a bookId is inserted as a new row each time and is not mirrored to prefs.
     */
    override fun updateReceipt(receipt: Receipt) = q { db ->
        val cv = toValues(tree(receipt), RECEIPT.cols)
        val id = cv.getAsString("bookId")
        if (id == null) db.insert("Receipt", null, cv) else db.upsert("Receipt", cv, "bookId = ?", arrayOf(id))
        id?.let { prefs.edit().putString(RECEIPT_KEY + it, tree(receipt).toString()).apply() }
        Unit
    }

    override fun deleteReceipt(bookId: String) = q { it.delete("Receipt", "bookId = ?", arrayOf(bookId)); prefs.edit().remove(RECEIPT_KEY + bookId).apply() }

    override fun updateTipAndTax(listReceipt: List<Receipt?>?, isTipActive: Boolean?, isTaxActive: Boolean?, isTechFeeActive: Boolean?,
                                 meetDriverActive: Boolean?, tollFeeActive: Boolean?, airportActive: Boolean?) = synchronized(lock) {
        val flags = mapOf("tipActive" to isTipActive, "taxActive" to isTaxActive, "techFeeActive" to isTechFeeActive,
            "meetDriverActive" to meetDriverActive, "tollFeeActive" to tollFeeActive, "airportActive" to airportActive)
        listReceipt?.filterNotNull()?.forEach { receipt ->
            val json = tree(receipt)
            flags.forEach { (k, v) -> v?.let { json.addProperty(k, it) } }
            model<Receipt>(json, Receipt::class.java)?.let { updateReceipt(it) }
        }
        Unit
    }
    // endregion

    // region messages
    private fun addMessage(model: Message, bookId: String?, isSender: Int?) = q { db ->
        val cv = toValues(tree(model), MESSAGE.cols)
        bookId?.let { cv.put("bookId", it) }
        isSender?.let { cv.put("isSender", it) }
        cv.getAsString("messageID")?.let { db.delete("Message", "messageID = ?", arrayOf(it)) }
        db.insert("Message", null, cv)
        Unit
    }

    override fun addMessageSend(model: Message, bookId: String) = addMessage(model, bookId, 1)

    override fun addMessageReceive(model: Message, bookId: String) = addMessage(model, bookId, 0)

    /**
     * Keeps each model's own bookId and isSender.
     */
    override fun addMessages(messages: List<Message?>) = synchronized(lock) { messages.filterNotNull().forEach { addMessage(it, null, null) } }

    override fun getMessages(bookId: String): ArrayList<Message>? =
        ArrayList(q { it.models<Message>("Message", MESSAGE, Message::class.java, "bookId = ?", arrayOf(bookId), "rowid") })

    override fun updateMessageStatus(messagesId: String, status: Int) =
        q { it.update("Message", values("m_status" to status), "messageID = ?", arrayOf(messagesId)); Unit }
    // endregion

    // region places
    override fun getHomeAddress(): BookingLocation? = model(prefs.getString(HOME, null), BookingLocation::class.java)

    override fun getFrequentAddress(): BookingLocation? = model(prefs.getString(FREQUENT, null), BookingLocation::class.java)

    override fun addHomeAndFrequentAddress(homeAddress: BookingLocation?, frequentAddress: BookingLocation?) =
        prefs.edit().putString(HOME, homeAddress?.let { gson.toJson(it) }).putString(FREQUENT, frequentAddress?.let { gson.toJson(it) }).apply()

    /**
     * Ordered by id descending and capped at RECENT_MAX rows.
     */
    override fun getRecentLocation(): List<BookingLocation> =
        q { it.models("RecentLocation", RECENT, BookingLocation::class.java, order = "id DESC", limit = RECENT_MAX.toString()) }

    /**
     * Records both the pickup and the destination. A place without an address is skipped, and an
     * existing entry with the same address is removed first, so each address appears once.
     */
    override fun addRecentLocation(book: Book) = q { db ->
        val json = tree(book)
        listOf("pickup", "destination").mapNotNull { json.get(it) as? JsonObject }.forEach { place ->
            val cv = toValues(place, RECENT.cols)
            val address = cv.getAsString("address") ?: return@forEach
            db.delete("RecentLocation", "address = ?", arrayOf(address))
            db.insert("RecentLocation", null, cv)
        }
        // Trims to the RECENT_MAX highest ids; with 12 rows, the two lowest ids are deleted.
        db.execSQL("DELETE FROM RecentLocation WHERE id NOT IN (SELECT id FROM RecentLocation ORDER BY id DESC LIMIT $RECENT_MAX)")
    }

    override fun deleteRecentLocation(address: String) = q { it.delete("RecentLocation", "address = ?", arrayOf(address)); Unit }
    // endregion

    // region inbox
    override fun getInboxNumber() = q { it.first("UserSetting", "inbox") }?.toIntOrNull() ?: 0

    /**
     * A missing expiry counts as expired.
     */
    override fun isExpireInbox() = (q { it.first("UserSetting", "inboxExpire") }?.toLongOrNull() ?: 0L) <= System.currentTimeMillis()

    override fun updateInboxNumber(isIncrease: Boolean) = synchronized(lock) {
        // Never drops below 0, so decrementing 0 leaves 0.
        q { it.upsert("UserSetting", values("inbox" to maxOf(0, getInboxNumber() + if (isIncrease) 1 else -1))) }
    }

    override fun addInboxNumber(unread: Int) =
        q { it.upsert("UserSetting", values("inbox" to unread, "inboxExpire" to System.currentTimeMillis() + INBOX_TTL)) }
    // endregion

    // region referral
    override fun saveReferral(referralResponse: ReferralResponse) = setFleet("referralModel" to referralResponse, "referralActive" to referralResponse.isActive.toString())

    override fun updateReferralSetting(response: ReferralResponse) = saveReferral(response)

    override fun getReferralResponse(): ReferralResponse? = fleetModel("referralModel", ReferralResponse::class.java)

    override fun isReferralActive() = flag(fleet("referralActive"))

    override fun saveReferralInfo(referral: ReferralHistoryResponse) = setFleet("referralInfoModel" to referral)

    override fun updateReferralInfo(referral: ReferralHistoryResponse) = saveReferralInfo(referral)
    // endregion

    private object LenientBoolean : TypeAdapter<Boolean>() {
        // Writes a real JSON boolean or null.
        override fun write(out: JsonWriter, value: Boolean?) {
            if (value == null) out.nullValue() else out.value(value)
        }

        // A number is true when non-zero and a string when it is "1" or "true" in any case, so 1/0
        // columns and JSON booleans read the same way.
        override fun read(reader: JsonReader): Boolean? = when (reader.peek()) {
            // nextNull consumes the token so the reader stays aligned.
            JsonToken.NULL -> null.also { reader.nextNull() }
            JsonToken.NUMBER -> reader.nextDouble() != 0.0
            JsonToken.STRING -> reader.nextString().let { it == "1" || it.equals("true", true) }
            else -> reader.nextBoolean()
        }
    }

    /**
     * Lets fields declared as String accept any JSON value.
     */
    private object LenientString : TypeAdapter<String>() {
        override fun write(out: JsonWriter, value: String?) {
            if (value == null) out.nullValue() else out.value(value)
        }

        override fun read(reader: JsonReader): String? = when (reader.peek()) {
            JsonToken.NULL -> null.also { reader.nextNull() }
            // Booleans become the text "true" or "false".
            JsonToken.BOOLEAN -> reader.nextBoolean().toString()
            // Nested objects and arrays are read whole and kept as their JSON text.
            JsonToken.BEGIN_OBJECT, JsonToken.BEGIN_ARRAY -> JsonParser.parseReader(reader).toString()
            else -> reader.nextString()
        }
    }

    /**
     * Pref keys plus the Spec maps that link columns to model paths.
     */
    companion object {
        private const val HOME = "homeAddress"
        private const val FREQUENT = "frequentAddress"
        private const val METHOD_ID = "methodDefaultId"
        private const val CURRENCY_TOPUP = "currencyTopup"
        private const val WALLET_CHANGED = "walletBalanceUpdate"
        private const val TOOLTIP_HIDDEN = "toolTipHidden"
        private const val DRIVER_SIGNUP = "driverSignup"
        private const val FLEET_CODE = "fleetCode:"
        private const val RECEIPT_KEY = "receipt:"
        private const val RECENT_MAX = 10
        /**
         * Used in milliseconds against System.currentTimeMillis.
         */
        private const val INBOX_TTL = 5 * 60 * 1000L
        /**
         * These are the only top-level fields updatePassengerInfo copies into the stored user.
         */
        private val PROFILE_KEYS = listOf("firstName", "lastName", "email", "avatar", "profile", "editedProfile", "nationalIcImg", "verified")

        /**
         * phone and countryPCode come from phoneFormat, and putUser combines the two into
         * fullPhone.
         */
        private val USER = Spec("userId firstName lastName phone=phoneFormat.number countryPCode=phoneFormat.country " +
                "dispatchImmediate addBannerAdsPegasus rank profileModel=profile email deviceToken ic_image=nationalIcImg " +
                "corporateName=corporateInfo.name fleetId SSAID=imei tips editedProfile corporateInfoStatus=corporateInfo.status corporateId locationMode")
        private val FLEET = Spec("tipDefaultValues tipPaymentMethod walletSettingModel=walletSetting outstandingSetting fleetId name phone unitDistance " +
                "format24Hour maximumBookAhead additionalService googleKey clientId secretKey " +
                "oneActiveOnDemandBooking generalSetting tipActive homeHeading googleAddress showTrackLink wrongPsg isPartyLoc remindPaxToRate dispatch3rd " +
                "bookNowLabel bookLaterLabel multiGateway drvRating carRating aboutSetting showCompany showEstimatedFare pGoogleKey " +
                "pClientId pSecretKey limitPOBDistance SyncPaxProfile=syncPaxProfile SOSDefault=sosDefault " +
                "getCountryCode=countryCode carTypeInfo waitingForProcessLabel")
        /**
         * Both RVS maps use a user. or fleet. prefix, which is what lets one RVSSetting tree span
         * two tables.
         */
        private val USER_RVS = Spec("userInfo=user.userInfo operation=user.operation maskedPhoneNumber=user.maskedPhoneNumber version=user.version")
        private val FLEET_RVS = Spec("fleetId=fleet.fleetId vehicleType=fleet.vehicleType fareFlat=fleet.fareFlat fleetFare=fleet.fleetFare " +
                "fleetInfo=fleet.fleetInfo fareLocation=fleet.fareLocation fareNormal=fleet.fareNormal")
        private val CARD = Spec("c_cardMask=cardMask c_cardHolder=cardHolder c_expireddate=expiredDate c_cvv=cvv c_postalcode=postalCode " +
                "c_qrcodeImageUrl=qrCodeImageUrl c_braintreeId=cardId c_braintreeCrossToken=crossToken c_localFleetId=localFleetId " +
                "c_braintreeLocalToken=localToken c_cardType=cardType c_privateKeys=privateKeys searchType=type gateway c_default=isDefault")
        private val PAYMENT = Spec("p_type=type p_gateway=gateway zipCode p_bank_verification=bankVerification p_require_email=requireEmail " +
                "p_require_name=requireName corporateName p_balance=balance P_isActive=isActive")
        private val CURRENCY = Spec("C_iso=iso C_symbol=symbol")
        private val MESSAGE = Spec("bookId messageID=id message isSender m_status=status time")
        /**
         * lat is taken from geo index 1 and lng from index 0, so the pair writes back into a
         * two-slot geo array.
         */
        private val RECENT = Spec("address addressDetails zipCode country type_from=from instructionLink lat=geo.1 lng=geo.0 city searchType")
        private val RECEIPT = Spec("symbol total paidBy avatar driverName canceller tip promo fare subTotal bookId bookingFeeActive tollFee paymentType " +
                "transactionStatus currencyISOCharged totalCharged techFee tax rating additionalServices creditInfo carTypeService minimum " +
                "partnerCommission bookFrom tipActive taxActive heavyTrafficActive surchargeParameter meetDriverFee airportValue minimumValue " +
                "techFeeValue heavyTraffic serviceActive serviceFee otherFeeActive otherFees paymentStatus isPending airportActive tollFeeActive " +
                "meetDriverActive rushHourActive rushHour addNote otherFeesDetails techFeeActive")
        /**
         * The p_ and d_ columns map into the pickup and destination objects, and the destination.*
         * paths are the ones only("destination.") selects.
         */
        private val BOOK = Spec("bookId fleetId vhcId addServices p_city=pickup.city vehicleType stoppedDispatch localToken crossToken gateWay " +
                "dispatchImmediate route cardType vhcPhone cardMask pickUpTime vehicleAvatar vehicleModel vehicleMake vehicleTypeRequest note " +
                "crossZone sameZone timePickUp createdTime meetDriverFee bookFrom token p_address=pickup.address p_lat=pickup.geo.1 " +
                "p_lng=pickup.geo.0 liked paymentType travelerType policies currencySymbol status pricingType p_zip_code=pickup.zipCode " +
                "p_address_detail=pickup.addressDetails d_address_detail=destination.addressDetails p_country=pickup.country " +
                "d_country=destination.country exDes=extraDestinations etaTypeRate p_timezone=timeZonePickup driverAvatar instructionLink " +
                "driverFirstName rideSharing type typeRate driverLastName driverPhone driverUserId driverLat driverLon plateNumber travelMode " +
                "currencyISO pob_destinations=pobDestinations instruction d_address=destination.address d_lat=destination.geo.1 " +
                "d_lng=destination.geo.0 d_zip_code=destination.zipCode dispatch3rd mode isShareLocationByBook rating dispatchRideSharing " +
                "caseNumber companyName airline flightNumber zoneId paxNumber luggageNumber driverEVPNumber driverEVPExpDate " +
                "promo_info=promoInfo super_helper=superHelper book_eta=bookETA tip promoValue")
    }
}
