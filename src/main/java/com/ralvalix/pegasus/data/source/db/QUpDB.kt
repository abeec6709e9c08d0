package com.ralvalix.pegasus.data.source.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.mivitra.lib.library.util.DBHelperUtil

/**
 * Uses the same version number as OldDeviceDB but a separate file. Any change to it rebuilds every
 * table here except User the next time the file is opened.
 */
class QUpDB(context: Context): SQLiteOpenHelper(context, dbName, null, 464301) {

    companion object {
        /**
         * Name of database in device (file location data/data/{package_name}/databases)
         */
        private const val dbName =  "QUp.db"
    }

    // This function will called when the database was created at first time
    override fun onCreate(db: SQLiteDatabase) {
        // Runs only when the file is first created. Later version changes go through onUpgrade or
        // onDowngrade instead.
        createAllTables(db)
    }

    /**
     * Create tables in database
     *
     * @param db database.
     */
    private fun createAllTables(db: SQLiteDatabase) {
        // Create "User" table
        db.execSQL("CREATE TABLE IF NOT EXISTS User (userId TEXT,firstName TEXT,lastName TEXT,modelListCard TEXT,phone TEXT,countryPCode TEXT,fullPhone TEXT,dispatchImmediate INTEGER,addBannerAdsPegasus INTEGER,isConfirmShare INTEGER,rank INTEGER,bookingNumber INTEGER,profileModel TEXT,email TEXT,dataObjEncode TEXT,deviceToken TEXT,ic_image TEXT,corporateName TEXT,fleetId TEXT,SSAID TEXT,tips INTEGER,editedProfile INTEGER,corporateInfoStatus INTEGER,corporateId TEXT,locationMode TEXT)")

        // Create "Card" table
        db.execSQL("CREATE TABLE Card(c_cardMask TEXT,c_cardHolder TEXT,c_expireddate TEXT,c_cvv TEXT,c_postalcode TEXT,c_qrcodeImageUrl TEXT,c_braintreeId TEXT,c_braintreeCrossToken TEXT,c_localFleetId TEXT,c_braintreeLocalToken TEXT,c_cardType TEXT,c_privateKeys TEXT,searchType INTEGER,gateway TEXT,c_default INTEGER)")

        // Create "Book" table
        db.execSQL("CREATE TABLE Book(bookId TEXT,fleetId TEXT,vhcId TEXT,addServices TEXT,p_city TEXT,vehicleType TEXT,stoppedDispatch TEXT,localToken TEXT,crossToken TEXT,gateWay TEXT,dispatchImmediate TEXT,route TEXT,cardType TEXT,vhcPhone TEXT,cardMask TEXT,pickUpTime TEXT,vehicleAvatar TEXT,vehicleModel TEXT,vehicleMake TEXT,vehicleTypeRequest TEXT,note TEXT,crossZone TEXT,sameZone TEXT,timePickUp TEXT,createdTime TEXT,meetDriverFee DOUBLE,bookFrom TEXT,token TEXT,p_address TEXT,p_lat DOUBLE,p_lng DOUBLE,liked TEXT,paymentType INTEGER,travelerType INTEGER,policies TEXT,currencySymbol TEXT,status INTEGER,pricingType INTEGER,p_zip_code TEXT,p_address_detail TEXT,d_address_detail TEXT,p_country TEXT,d_country TEXT,exDes TEXT,etaTypeRate INTEGER,p_timezone TEXT,driverAvatar TEXT,instructionLink TEXT,driverFirstName TEXT,rideSharing TEXT,type INTEGER,typeRate INTEGER,driverLastName TEXT,driverPhone TEXT,driverUserId TEXT,driverLat DOUBLE,driverLon DOUBLE,plateNumber TEXT,travelMode TEXT,currencyISO TEXT,pob_destinations TEXT,instruction TEXT,d_address TEXT,d_lat DOUBLE,d_lng DOUBLE,d_zip_code TEXT,dispatch3rd TEXT,mode INTEGER,isShareLocationByBook TEXT,rating TEXT,dispatchRideSharing TEXT,caseNumber TEXT,companyName TEXT,airline TEXT,flightNumber TEXT,zoneId TEXT,paxNumber TEXT,luggageNumber TEXT,driverEVPNumber TEXT,driverEVPExpDate TEXT,promo_info TEXT,super_helper TEXT,book_eta TEXT,tip INTEGER,promoValue TEXT)")

        // Create "Message" table
        db.execSQL("CREATE TABLE Message(bookId TEXT,messageID TEXT,message TEXT,isSender INTEGER,m_status INTEGER,time TEXT)")

        // Create "Settings" table
        db.execSQL("CREATE TABLE UserSetting(userInfo INTEGER,operation INTEGER,maskedPhoneNumber INTEGER,version TEXT,inbox INTEGER,inboxExpire LONG)")

        // Create "Fleet Setting" table
        db.execSQL("CREATE TABLE FleetSetting(fleetId TEXT,vehicleType INTEGER,fareFlat INTEGER,fleetFare INTEGER,fleetInfo INTEGER,fareLocation INTEGER,fareNormal INTEGER)")

        // Create "Fleet Info" table
        db.execSQL("CREATE TABLE FleetInfo(tipDefaultValues TEXT,tipPaymentMethod TEXT,walletSettingModel TEXT,outstandingSetting TEXT,fleetId TEXT,name TEXT,phone TEXT,unitDistance INTEGER,format24Hour TEXT,maximumBookAhead INTEGER,additionalService TEXT,googleKey TEXT,clientId TEXT,secretKey TEXT,oneActiveOnDemandBooking INTEGER,generalSetting TEXT,tipActive INTEGER,homeHeading TEXT,googleAddress INTEGER,showTrackLink INTEGER,wrongPsg INTEGER,isPartyLoc TEXT,remindPaxToRate TEXT,dispatch3rd TEXT,bookNowLabel TEXT,bookLaterLabel TEXT,multiGateway TEXT,drvRating INTEGER,carRating INTEGER,aboutSetting TEXT,showCompany INTEGER,showEstimatedFare INTEGER,pGoogleKey TEXT,pClientId TEXT,pSecretKey TEXT,referralModel TEXT,limitPOBDistance TEXT,referralInfoModel TEXT,referralActive TEXT,SyncPaxProfile TEXT,SOSDefault TEXT,getCountryCode TEXT,carTypeInfo INTEGER,waitingForProcessLabel TEXT)")

        // Create "PaymentMethod" table
        db.execSQL("CREATE TABLE PaymentMethod(p_type TEXT,p_gateway TEXT,zipCode INTEGER,p_bank_verification INTEGER,p_require_email INTEGER,p_require_name INTEGER,corporateName TEXT,p_balance DOUBLE,P_isActive INTEGER)")

        // Create "Currency" table
        db.execSQL("CREATE TABLE Currency(C_iso TEXT,C_symbol TEXT)")

        // Create "Banner" table
        db.execSQL("CREATE TABLE Banner(applyTo TEXT,banners TEXT)")

        // Create "Receipt" table
        db.execSQL("CREATE TABLE Receipt(symbol TEXT,total DOUBLE,paidBy TEXT,avatar TEXT,driverName TEXT,canceller TEXT,tip DOUBLE,promo DOUBLE,fare DOUBLE,subTotal DOUBLE,bookId TEXT,bookingFeeActive INTEGER,tollFee DOUBLE,paymentType INTEGER,transactionStatus TEXT,currencyISOCharged TEXT,totalCharged DOUBLE,techFee DOUBLE,tax DOUBLE,rating INTEGER,additionalServices TEXT,creditInfo TEXT,carTypeService TEXT,minimum INTEGER,partnerCommission DOUBLE,bookFrom TEXT,tipActive INTEGER,taxActive INTEGER,heavyTrafficActive INTEGER,surchargeParameter DOUBLE,meetDriverFee DOUBLE,airportValue DOUBLE,minimumValue DOUBLE,techFeeValue DOUBLE,heavyTraffic DOUBLE,serviceActive INTEGER,serviceFee DOUBLE,otherFeeActive INTEGER,otherFees DOUBLE,paymentStatus TEXT,isPending INTEGER,airportActive INTEGER,tollFeeActive INTEGER,meetDriverActive INTEGER,rushHourActive INTEGER,rushHour DOUBLE,addNote INTEGER,otherFeesDetails TEXT,techFeeActive INTEGER)")

        // Create "RecentLocation" table
        db.execSQL("create table RecentLocation(id INTEGER PRIMARY KEY AUTOINCREMENT,address TEXT,addressDetails TEXT,zipCode TEXT,country TEXT, type_from TEXT, instructionLink TEXT, lat DOUBLE, lng DOUBLE, city TEXT, searchType INTEGER)")
    }

    /**
     * Delete all tables except "User" from database
     *
     * @param db database.
     */
    private fun deleteAllTables(db: SQLiteDatabase) {
        // Delete "Card" table
        db.execSQL("DROP TABLE IF EXISTS Card")

        // Delete "Book" table
        db.execSQL("DROP TABLE IF EXISTS Book")

        // Delete "Message" table
        db.execSQL("DROP TABLE IF EXISTS Message")

        // Delete "Settings" table
        db.execSQL("DROP TABLE IF EXISTS UserSetting")

        // Delete "Fleet Setting" table
        db.execSQL("DROP TABLE IF EXISTS FleetSetting")

        // Delete "Fleet Info" table
        db.execSQL("DROP TABLE IF EXISTS FleetInfo")

        // Delete "PaymentMethod" table
        db.execSQL("DROP TABLE IF EXISTS PaymentMethod")

        // Delete "Currency" table
        db.execSQL("DROP TABLE IF EXISTS Currency")

        // Delete "Banner" table
        db.execSQL("DROP TABLE IF EXISTS Banner")

        // Delete "Receipt" table
        db.execSQL("DROP TABLE IF EXISTS Receipt")

        // Delete "RecentLocation" table
        db.execSQL("DROP TABLE IF EXISTS RecentLocation")
    }

    /**
     * Remove all rows from every table
     *
     */
    fun clearAllTables() {
        // Get writable database
        val db = this@QUpDB.writableDatabase

        // Remove all data in "User" table
        db.delete("User", "1", null)

        // Remove all data in "Card" table
        db.delete("Card", "1", null)

        // Remove all data in "Book" table
        db.delete("Book", "1", null)

        // Remove all data in "Message" table
        db.delete("Message", "1", null)

        // Remove all data in "Settings" table
        db.delete("UserSetting", "1", null)

        // Remove all data in "Fleet Setting" table
        db.delete("FleetSetting", "1", null)

        // Remove all data in "Fleet Info" table
        db.delete("FleetInfo", "1", null)

        // Remove all data in "PaymentMethod" table
        db.delete("PaymentMethod", "1", null)

        // Remove all data in "Currency" table
        db.delete("Currency", "1", null)

        // Remove all data in "Banner" table
        db.delete("Banner", "1", null)

        // Remove all data in "Receipt" table
        db.delete("Receipt", "1", null)

        // Remove all data in "RecentLocation" table
        db.delete("RecentLocation", "1", null)
    }

    // This function will called when the database file has new version
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Dropping must come before creating. Apart from User, the CREATE statements lack IF NOT
        // EXISTS and would throw on a table that still exists. Rows in every table except User are
        // lost on each version change, while User is never dropped, so its rows survive.
        deleteAllTables(db)
        // User is created with IF NOT EXISTS, so a User table kept through the drop is left as it
        // is.
        createAllTables(db)
        // Runs after the create, so User exists whether it was kept or just made. Its column list
        // is written out separately from the one in createAllTables and must be kept identical to
        // it by hand.
        upgradeTable(db)
    }

    /**
     * SQLiteOpenHelper throws on a downgrade by default. This rebuilds the same way as an upgrade
     * instead, with the same loss of every row outside User.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        deleteAllTables(db)
        createAllTables(db)
        upgradeTable(db)
    }

    // Check and upgrade data to tables
    private fun upgradeTable(db: SQLiteDatabase) {
        // User Table
        DBHelperUtil.upgradeTable(db, "User", "userId TEXT,firstName TEXT,lastName TEXT,modelListCard TEXT,phone TEXT,countryPCode TEXT,fullPhone TEXT,dispatchImmediate INTEGER,addBannerAdsPegasus INTEGER,isConfirmShare INTEGER,rank INTEGER,bookingNumber INTEGER,profileModel TEXT,email TEXT,dataObjEncode TEXT,deviceToken TEXT,ic_image TEXT,corporateName TEXT,fleetId TEXT,SSAID TEXT,tips INTEGER,editedProfile INTEGER,corporateInfoStatus INTEGER,corporateId TEXT,locationMode TEXT")
    }

    // Get database with opening state
    override fun getReadableDatabase(): SQLiteDatabase {
        // If super hands back a handle that is not open, a new one is opened straight on the same
        // path. That handle skips onCreate and onUpgrade and belongs to the caller, so closing the
        // helper does not close it.
        val db = super.getReadableDatabase()
        if (!db.isOpen) {
            return SQLiteDatabase.openOrCreateDatabase(db.path, null)
        }
        return db
    }

    // Get database with opening state
    override fun getWritableDatabase(): SQLiteDatabase {
        // Same fallback as getReadableDatabase, so writers such as clearAllTables always
        // receive an open handle.
        val db = super.getWritableDatabase()
        if (!db.isOpen) {
            return SQLiteDatabase.openOrCreateDatabase(db.path, null)
        }
        return db
    }
}
