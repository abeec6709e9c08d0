/*
 * Lists wallet transactions in a plain text list, loading PAGE_SIZE rows per request. Each reply
 * is formatted into strings and appended to rows, which the adapter wraps directly, so pages
 * accumulate. The next page's offset is rows.size. The more button stays visible while fewer rows
 * are loaded than the reply's total.
 */
package com.ralvalix.pegasus.ui.wallet.transaction_history

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import androidx.lifecycle.Observer
import com.mivitra.lib.library.util.NumberUtils
import com.ralvalix.pegasus.AppActivity2
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.data.network.response.TransactionHistoryResponse
import com.ralvalix.pegasus.util.DateUtils
import com.ralvalix.pegasus.util.addOnClick
import com.ralvalix.pegasus.util.bindLoading
import kotlinx.android.synthetic.main.transaction_history_act.*

/** The wallet's transactions, a page at a time. */
class TransactionHistoryActivity : AppActivity2<TransactionHistoryViewModel>() {
    // Backs the adapter itself and is only appended to, so its size is the count of rows loaded.
    private val rows = ArrayList<String>()

    override fun getViewModel(): Class<TransactionHistoryViewModel> = TransactionHistoryViewModel::class.java
    override fun getDefaultLayout(): Int = R.layout.transaction_history_act

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val presenter = getPresenter()!!
        bindLoading(presenter, tvHistoryMessage)
        val adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, rows)
        lvHistory.adapter = adapter
        presenter.transactionHistoryObservable.observe(this, Observer { response ->
            response ?: return@Observer
            // Appends rather than replaces; e.g. after two pages of 20 the next request starts at
            // offset 40.
            response.list.orEmpty().mapTo(rows) { row(it, presenter.is24h) }
            adapter.notifyDataSetChanged()
            tvHistoryMessage.text = if (rows.isEmpty()) getString(R.string.uig_no_transaction) else ""
            // With total 45 and 40 rows the button stays; once the last 5 arrive it hides.
            btnHistoryMore.visibility = if (rows.size < response.total) View.VISIBLE else View.GONE
        })
        btnHistoryMore.addOnClick { presenter.getTransactionHistory(rows.size, PAGE_SIZE) }
        presenter.getTransactionHistory(0, PAGE_SIZE)
    }

    private fun row(item: TransactionHistoryResponse.Transaction, is24h: Boolean): String {
        // A missing date gives an empty date part rather than failing.
        val date = item.createdDate?.let { DateUtils.formatDateInbox(DateUtils.parseDateGMT(it), is24h) } ?: ""
        return getString(R.string.uig_transaction_item, date, item.description ?: "",
                NumberUtils.roundNumber(item.currencyISO, item.amount))
    }

    companion object {
        private const val PAGE_SIZE = 20
    }
}
