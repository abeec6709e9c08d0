/*
 * Shows two lists switched by two buttons: current bookings from listBookObservable, and finished
 * trips from listReceiptObservable through ReceiptAdapter. Tapping a booking opens
 * MyBookDetailActivity with its bookId. One empty-state label follows whichever list is showing,
 * so each list update and each switch recomputes it.
 */
package com.ralvalix.pegasus.ui.book.list

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import androidx.lifecycle.Observer
import com.ralvalix.pegasus.AppActivity2
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.data.model.book.Book
import com.ralvalix.pegasus.ui.book.detail.MyBookDetailActivity
import com.ralvalix.pegasus.ui.book.list.finish.ReceiptAdapter
import com.ralvalix.pegasus.util.addOnClick
import com.ralvalix.pegasus.util.closeProgress
import com.ralvalix.pegasus.util.gone
import com.ralvalix.pegasus.util.showProgress
import com.ralvalix.pegasus.util.visibility
import kotlinx.android.synthetic.main.my_booking_act.*

/** Current bookings (a tap opens the detail) and finished trips. */
class MyBookingActivity : AppActivity2<ListBookingViewModel>() {
    // Kept in step with the booking adapter, so a tapped position indexes the same booking.
    private var books: List<Book> = emptyList()
    private lateinit var receiptAdapter: ReceiptAdapter
    // Starts false, so updateEmpty judges the current list until the finished button is tapped.
    private var showFinished = false

    override fun getViewModel(): Class<ListBookingViewModel> = ListBookingViewModel::class.java
    override fun getDefaultLayout(): Int = R.layout.my_booking_act

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.uie_my_bookings)
        val presenter = getPresenter()!!
        receiptAdapter = ReceiptAdapter(this, presenter)
        lvReceipt.adapter = receiptAdapter
        presenter.loader.observe(this, Observer { if (it == true) showProgress() else closeProgress() })
        // Null entries are dropped before the labels are built, so adapter positions equal indices
        // into books.
        presenter.listBookObservable.observe(this, Observer { list ->
            books = list.orEmpty().filterNotNull()
            lvBooking.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, books.map {
                getString(R.string.uie_book_item, it.bookId, it.pickup?.address ?: "")
            })
            updateEmpty()
        })
        // Clearing before adding replaces the shown page; a null list leaves the adapter empty.
        presenter.listReceiptObservable.observe(this, Observer { list ->
            receiptAdapter.clear()
            receiptAdapter.addAll(list.orEmpty())
            updateEmpty()
        })
        // books[position] is valid because the adapter was built from this same list.
        lvBooking.setOnItemClickListener { _, _, position, _ ->
            startActivity(Intent(this, MyBookDetailActivity::class.java).putExtra("bookId", books[position].bookId))
        }
        btnCurrent.addOnClick { showList(false) }
        btnFinished.addOnClick { showList(true) }
    }

    private fun showList(finished: Boolean) {
        showFinished = finished
        if (finished) {
            lvBooking.gone()
            lvReceipt.visibility()
        } else {
            lvReceipt.gone()
            lvBooking.visibility()
        }
        updateEmpty()
    }

    private fun updateEmpty() {
        // Only the list on show counts: with no finished trips, the label shows under the finished
        // tab even when current bookings exist.
        val empty = if (showFinished) receiptAdapter.isEmpty else books.isEmpty()
        if (empty) tvEmpty.visibility() else tvEmpty.gone()
    }

    override fun onDestroy() {
        closeProgress()
        super.onDestroy()
    }
}
