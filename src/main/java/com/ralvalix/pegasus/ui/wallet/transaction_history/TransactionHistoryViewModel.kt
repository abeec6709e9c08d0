/*
 * Loads one page of transaction history for the current fleet and user. It publishes the response
 * through a single-delivery observable, or shows an error and fires that observable with no data
 * if the fetch fails.
 */
package com.ralvalix.pegasus.ui.wallet.transaction_history

import androidx.lifecycle.viewModelScope

import com.ralvalix.pegasus.AppViewModel
import com.ralvalix.pegasus.data.network.response.TransactionHistoryResponse
import com.ralvalix.pegasus.data.source.remote.ServiceUtils
import com.ralvalix.pegasus.util.networkBoundResource2
import com.mivitra.lib.library.SingleLiveEvent

import javax.inject.Inject

class TransactionHistoryViewModel @Inject constructor() : AppViewModel() {
    /**
     * Receives each loaded page; on a failed fetch it is fired through call() with no response, so
     * observers must handle a missing value.
     */
    val transactionHistoryObservable = SingleLiveEvent<TransactionHistoryResponse>()

    val is24h: Boolean
        get() = repository.is24h
    /**
     * from and size go unchanged into the request JSON, so the caller decides the paging.
     */
    fun getTransactionHistory(from: Int, size: Int) {
        val fleetId = repository.fleetId
        // A missing userId entry falls back to an empty string, and the request is still sent.
        val userId = repository.userIdAndFleetId["userId"] ?: ""
        val jsonGetTransactionHistory = ServiceUtils.getJSONGetTransactionHistory(from, size, fleetId, userId)
        networkBoundResource2(
            viewModelScope,
            fetch = { repository.getTransactionHistory(jsonGetTransactionHistory) },
            persistFunc = { transactionHistoryObservable.value = it },
            onFetchFailed = {
                showLoadingError()
                transactionHistoryObservable.call()
            }
        )
    }
}
