package com.mivitra.lib.library

/** A calling-code country, built from a "name,ISO,code" line; [mNum] is its place in the list. */
class Country(line: String, var mNum: Int) {
    var mName: String?
    var mCountryISO: String?
    var mCountryCode: Int
    /** 0 for the main country of a calling code shared by several. */
    var mPriority: Int = 0

    init {
        val parts = line.split(",")
        mCountryCode = parts.last().trim().toIntOrNull() ?: 0
        mCountryISO = parts.getOrNull(parts.size - 2)?.trim()
        mName = parts.dropLast(2).joinToString(",")
    }
}
