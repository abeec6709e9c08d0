/*
 * Serializable promotion record whose amount is held either as a single value string or as
 * per-currency entries. allValue and getValue both treat a "Percent" type, in any case, as a
 * percentage taken from the first entry, falling back to value. Any other type is formatted per
 * currency with NumberUtils.roundNumber. Equality and hashing use only promotionCode.
 */
package com.ralvalix.pegasus.data.model

import android.text.TextUtils
import com.mivitra.lib.library.util.NumberUtils
import java.io.Serializable

class Promo : Serializable {
    var userId: String? = null
    var fleetId: String? = null
    var promotionCode: String? = null
    var type: String? = null
    var value: String? = null
    var validTo: String? = null
    var validFrom: String? = null
    var notes: String? = null
    var _id: String? = null
    var applyVerifiedCustomers: Boolean? = false

    private inner class Value : Serializable {
        var currencyISO: String? = null
        var value: String? = null
    }

    private var valueByCurrencies: List<Value>? = null
    val allValue: String
        get() {
            return if (type.equals("Percent", ignoreCase = true)) {
                val firstOrNull = valueByCurrencies
                    ?.firstOrNull()?.value?.let { "$it%" }
                if (firstOrNull == null) {
                    this.value + "%"
                } else {
                    firstOrNull
                }
            } else {
                val listData = ArrayList<String>()
                for (valueByCurrency in valueByCurrencies.orEmpty()) {
                    val amount = valueByCurrency.value
                    if (amount != null && amount.isNotEmpty()) {
                        val currencyISO = valueByCurrency.currencyISO
                        val moneyValue = amount.toDouble()
                        val finalVal = NumberUtils.roundNumber(currencyISO, moneyValue)
                        listData.add(finalVal)
                    }
                }
                TextUtils.join(", ", listData)
            }
        }

    /**
     * Unlike allValue, an empty first percent entry falls back to value. For other types only the
     * first entry matching currencyISO counts, and null is returned if that entry is missing or
     * empty.
     */
    fun getValue(currencyISO: String): String? {
        return if (type.equals("Percent", ignoreCase = true)) {
            val firstOrNull = valueByCurrencies
                ?.firstOrNull()?.value?.takeIf { it.isNotEmpty() }
                ?.let { "$it%" }
            firstOrNull
                    ?: this.value + "%"
        } else {
            var finalVal: String? = null
            val amount = valueByCurrencies?.filter {
                currencyISO == it.currencyISO
            }?.firstOrNull()?.value
            if (amount != null && amount.isNotEmpty()) {
                finalVal = NumberUtils.roundNumber(currencyISO, amount.toDouble())
            }
            finalVal
        }
    }

    /**
     * Other fields are ignored, so two promos with the same code, or both with null codes, compare
     * equal.
     */
    override fun equals(other: Any?): Boolean = if (other is Promo) promotionCode == other.promotionCode else false

    override fun hashCode(): Int {
        // Hashes promotionCode, the field equals compares.
        return promotionCode.hashCode()
    }
}
