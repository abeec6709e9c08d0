/*
 * Manages the local device.db file, which holds a single "device" table of per-device settings and
 * tokens. The column list in data is the one schema source: onCreate builds the table from it, and
 * both upgrade and downgrade hand the same list to DBHelperUtil.upgradeTable. getFleetId sits in
 * the companion object and works on a database handle the caller supplies, so the caller controls
 * when that database is opened and closed.
 */
package com.ralvalix.pegasus.data.source.db

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.mivitra.lib.library.util.DBHelperUtil

/**
 * Any difference between this version and the one stored in the file makes SQLiteOpenHelper call
 * onUpgrade or onDowngrade.
 */
class OldDeviceDB(context: Context): SQLiteOpenHelper(context, DATABASE_NAME, null, 464301) {

    companion object {
        /**
         * Name of device database file and its table
         */
        private const val DATABASE_NAME = "device.db"
        private const val DEVICE_TABLE_NAME = "device"
        private const val FLEET_ID = "fleetId"
        private const val SERVER = "server"

        private const val SERVER_NAME = "server_name"
        private const val SERVER_REPORT = "server_report"
        private const val SERVER_IMAGE = "server_image"
        /**
         * These constants are the stored column names, so changing a value here changes the schema
         * that data describes.
         */
        private const val REMINDED = "remided"
        private const val TOKEN_MAP_EXPIRED = "expiredToken"
        private const val APP_REVISION_REMIND = "app_rv_rm"
        private const val TRACK_URL = "trackUrl"
        private const val PHONE_NUMBER = "phone_number"
        private const val COUNTRY = "country"
        private const val IS_CHANGE = "isChange"
        private const val CURRENT_CORPORATE_NAME = "currentCorporateName"
        private const val BBL_CORPORATE_NAME = "BBLCorporateName"
        private const val IS_BBL_CORPORATE = "isBBLCorporate"
        private const val IS_SHARE_LOCATION = "isShareLocation"
        private const val RATING_ID = "RatingID"
        private const val DRIVER_STARS = "DriverStars"
        private const val VEHICLE_STARS = "VehicleStars"
        private const val RATING_COMMENT = "RatingComment"
        private const val SOS_NUMBER = "SOSNumber"
        private const val TERMS_MODEL = "termsModel"
        private const val TOKEN_MAP = "tokenMapProvider"
        private const val SERVER_LOCATION = "server_location"
        private const val CLIENT_ID = "client_id"
        private const val CLIENT_SECRET = "client_secret"
        private const val TOKEN_RESPONSE = "tokenResponse"
        private const val ACCESS_TOKEN_EXPIRED = "expiredAccessToken"

        /**
         * Holds column definitions only, without surrounding parentheses; onCreate adds them. The
         * LONG columns get NUMERIC affinity under SQLite's type-name rules.
         */
        private const val data: String = "$FLEET_ID TEXT," +
                "$SERVER TEXT, " +
                "$SERVER_NAME TEXT, " +
                "$SERVER_REPORT TEXT, " +
                "$SERVER_IMAGE TEXT, " +
                "$REMINDED INTEGER, " +
                "$TOKEN_MAP_EXPIRED LONG, " +
                "$APP_REVISION_REMIND TEXT, " +
                "$TRACK_URL TEXT, " +
                "$PHONE_NUMBER TEXT, " +
                "$COUNTRY TEXT, " +
                "$IS_CHANGE INTEGER, "+
                "$CURRENT_CORPORATE_NAME TEXT, "+
                "$BBL_CORPORATE_NAME TEXT, "+
                "$IS_BBL_CORPORATE INTEGER, " +
                "$IS_SHARE_LOCATION INTEGER, " +
                "$RATING_ID TEXT, " +
                "$DRIVER_STARS TEXT, " +
                "$VEHICLE_STARS TEXT, " +
                "$RATING_COMMENT TEXT, " +
                "$SOS_NUMBER TEXT, " +
                "$TERMS_MODEL TEXT, " +
                "$TOKEN_MAP TEXT, " +
                "$SERVER_LOCATION TEXT," +
                "$CLIENT_ID TEXT," +
                "$CLIENT_SECRET TEXT," +
                "$TOKEN_RESPONSE TEXT," +
                "$ACCESS_TOKEN_EXPIRED LONG"

        /**
         * Reads fleetId from the first row the query returns. It returns "apptaxi" when the table
         * is empty or the stored value is null or empty, so an empty table gives "apptaxi".
         */
        fun getFleetId(db: SQLiteDatabase): String {
            var fleetId: String?
            val cursor: Cursor = db.rawQuery("select $FLEET_ID from $DEVICE_TABLE_NAME", null)
            if (cursor.moveToFirst()) {
                fleetId = cursor.getString(0)
            } else {
                fleetId = "apptaxi" //default fleet
            }
            // The cursor is closed before the fallback check, so it is released on both the found
            // and the empty path.
            cursor.close()
            // Covers a row that exists but whose fleetId column holds NULL or an empty string.
            if (fleetId == null || fleetId.isEmpty())
                fleetId = "apptaxi"
            return fleetId
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE $DEVICE_TABLE_NAME($data)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        upgradeDB(db)
    }

    /**
     * Without this override, SQLiteOpenHelper throws on a downgrade; here it reuses the upgrade
     * path.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        upgradeDB(db)
    }

    /**
     * Upgrade and downgrade both pass the same column list, so the direction of the version change
     * makes no difference here.
     */
    private fun upgradeDB(db: SQLiteDatabase) {
        DBHelperUtil.upgradeTable(db, DEVICE_TABLE_NAME, data)
    }

}
