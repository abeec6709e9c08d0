/*
 * Backs MyBookingActivity with two lists. Current bookings are refreshed from the server and read
 * back from the store in pages of PAGE_SIZE. Finished trips are fetched page by page and never
 * stored. Both are published through SingleLiveEvent fields that the activity observes.
 */
package com.ralvalix.pegasus.ui.book.list

import android.content.Context
import androidx.lifecycle.viewModelScope
import com.mivitra.lib.library.SingleLiveEvent
import com.ralvalix.pegasus.AppViewModel
import com.ralvalix.pegasus.data.model.Receipt
import com.ralvalix.pegasus.data.model.book.Book
import com.ralvalix.pegasus.util.networkBoundResource
import com.ralvalix.pegasus.util.networkBoundResource2
import org.json.JSONObject
import javax.inject.Inject

/** The passenger's current bookings (server, kept in the store) and finished trips (receipts). */
class ListBookingViewModel @Inject constructor() : AppViewModel() {
    val listBookObservable = SingleLiveEvent<List<Book?>>()
    val listReceiptObservable = SingleLiveEvent<List<Receipt>?>()
    val formatAddress: Int
        get() = repository.googleAddressFormat

    fun is24h(): Boolean = repository.is24h

    override fun resume(context: Context) {
        super.resume(context)
        // Bookings reload on every resume, so changes made on the detail screen show on return.
        // Receipts load only on the first resume.
        getListBooking()
        if (mFirstLoad) {
            mFirstLoad = false
            getListReceipt(0, PAGE_SIZE)
        }
    }

    fun getListBooking() {
        networkBoundResource(viewModelScope, { repository.getAllBooking(JSONObject()) }, {
            // Both publishing callbacks read the first PAGE_SIZE (20) stored bookings from offset
            // 0, never the raw server list.
            listBookObservable.value = repository.getAllBookLocal(PAGE_SIZE, 0)
        }, {
            // Clearing first makes the server result replace the store rather than merge with it.
            // Active bookings are added before reservations.
            repository.cleanBook()
            repository.addListBooking(ArrayList<Book?>().apply {
                it.booking?.let { books -> addAll(books) }
                it.reservation?.let { books -> addAll(books) }
            })
        }, {
            listBookObservable.value = repository.getAllBookLocal(PAGE_SIZE, 0)
        })
    }

    fun getListReceipt(from: Int, size: Int) {
        // A missing id becomes "". Only completed and canceled trips are asked for, starting at
        // index from and taking size entries.
        val ids = repository.userIdAndFleetId
        val queries = hashMapOf<String, Any>("fleetId" to (ids["fleetId"] ?: ""), "userId" to (ids["userId"] ?: ""),
                "status" to arrayListOf("completed", "canceled"), "from" to from, "size" to size)
        showLoading()
        networkBoundResource2(viewModelScope, { repository.getListReceipt(queries) }, {
            closeLoading()
            listReceiptObservable.value = it.list.orEmpty()
        }, null, {
            closeLoading()
            // The last callback publishes null, which the activity shows as an empty list.
            listReceiptObservable.value = null
        })
    }

    companion object {
        const val PAGE_SIZE = 20
    }
}
