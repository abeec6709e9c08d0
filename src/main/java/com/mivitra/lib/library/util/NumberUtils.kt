package com.mivitra.lib.library.util

import java.util.Currency
import java.util.Locale

object NumberUtils {
    /** The amount with the currency's symbol and number of decimals, e.g. "$12.50" or "¥1250". */
    @JvmStatic
    fun roundNumber(currencyISO: String?, value: Double): String {
        val currency = try {
            Currency.getInstance(currencyISO)
        } catch (e: Exception) {
            null
        }
        val digits = currency?.defaultFractionDigits?.takeIf { it >= 0 } ?: 2
        return (currency?.symbol ?: "") + String.format(Locale.US, "%.${digits}f", value)
    }

    /** True when [current] is older than [version], comparing their numeric parts in order. */
    @JvmStatic
    fun isOlderVersion(version: String, current: String): Boolean {
        val newer = parts(version)
        val old = parts(current)
        for (i in 0 until maxOf(newer.size, old.size)) {
            val n = newer.getOrElse(i) { 0 }
            val o = old.getOrElse(i) { 0 }
            if (n != o) return o < n
        }
        return false
    }

    private fun parts(version: String) = version.substringAfterLast('_').split('.')
        .map { it.filter(Char::isDigit).toLongOrNull() ?: 0L }
}
