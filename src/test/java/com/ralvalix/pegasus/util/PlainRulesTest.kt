/*
 * Plain JVM checks of ICValidator and NumberUtils, each comparing a list of inputs with a list of
 * expected results.
 */
package com.ralvalix.pegasus.util

import com.mivitra.lib.library.util.NumberUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Locale

class PlainRulesTest {
    @Test
    fun icNumberIsBirthDateThenPlaceAndSerialWithOptionalHyphens() {
        // The valid form is a yyMMdd date, two digits and four digits, with either hyphen
        // optional. Bad months or days, wrong lengths, a doubled hyphen, letters and spaces are
        // rejected.
        val ok = listOf("900101-14-5678", "900101145678", "001231-145678", "991129-14-0001")
        val bad = listOf("901301-14-5678", "900132-14-5678", "900100-14-5678", "900001145678", "900101-14-567",
            "900101--145678", "a00101145678", "900101145678 ", "9001011456789", "")
        assertEquals(ok.map { true } + bad.map { false }, (ok + bad).map { ICValidator.validate(it) })
    }

    @Test
    fun amountsRoundToTheCurrencysDecimalsWithItsSymbol() {
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.US)
        try {
            // Decimals follow the currency, so JPY rounds 1250.6 to 1251. A null or unknown code
            // gives two decimals and no symbol.
            assertEquals(listOf("$12.50", "¥1251", "12.35", "7.00"), listOf(NumberUtils.roundNumber("USD", 12.5),
                NumberUtils.roundNumber("JPY", 1250.6), NumberUtils.roundNumber(null, 12.346),
                NumberUtils.roundNumber("nope", 7.0)))
            assertEquals("1.235", NumberUtils.roundNumber("BHD", 1.2346).takeLast(5))
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun olderVersionComparesNumericPartsInOrder() {
        // True when the first version is newer. Text prefixes are skipped and parts compare as
        // numbers, so 10 beats 9.
        val older = listOf("4.7.0" to "4.6.4312", "apptaxi_p_4.10.0" to "4.9.9", "4.6.4312.1" to "4.6.4312", "5" to "4.99")
        val notOlder = listOf("4.6.4312" to "4.6.4312", "4.6" to "4.6.0", "4.6.4312" to "4.7", "4.9.9" to "4.10.0")
        assertEquals(older.map { true } + notOlder.map { false }, (older + notOlder).map { NumberUtils.isOlderVersion(it.first, it.second) })
    }
}
