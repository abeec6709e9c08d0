/*
 * Checks that the whole string is two digits, a month 01-12, a day 01-31, then two and four
 * digits, each optionally preceded by a hyphen.
 */
package com.ralvalix.pegasus.util

import java.util.regex.Matcher
import java.util.regex.Pattern

object ICValidator {
    private var pattern: Pattern? = null
    private var matcher: Matcher? = null

    fun validate(ic: String): Boolean {
        pattern = Pattern.compile("([0-9][0-9])((0[1-9])|(1[0-2]))((0[1-9])|([1-2][0-9])|(3[0-1]))\\-?([0-9][0-9])\\-?([0-9][0-9][0-9][0-9])\$")
        matcher = pattern!!.matcher(ic)
        return matcher!!.matches()
    }
}
