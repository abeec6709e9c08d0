/*
 * Holds a list of transactions, each with a date, a description, an amount and a currency, plus an
 * integer total.
 */
package com.ralvalix.pegasus.data.network.response

class TransactionHistoryResponse {
    var list: List<Transaction>? = null
    var total: Int = 0

    class Transaction {
        var createdDate: String? = null
        var description: String? = null
        var amount: Double = 0.0
        var currencyISO: String? = null
    }
}
