/*
 * Drives the notification inbox screen. Each request method builds its payload, shows loading,
 * runs the repository call in viewModelScope and posts the outcome to one SingleLiveEvent.
 * Failures post null or false, so observers can tell them apart from empty results. currentView
 * records whether the list or a detail is showing, and back() reads it to decide whether it
 * consumes the back press.
 */
package com.ralvalix.pegasus.ui.notification

import androidx.lifecycle.viewModelScope
import com.ralvalix.pegasus.AppViewModel
import com.ralvalix.pegasus.data.model.Notification
import com.ralvalix.pegasus.data.network.response.InboxDetailResponse
import com.ralvalix.pegasus.util.networkBoundResource
import com.ralvalix.pegasus.util.networkBoundResource2
import com.mivitra.lib.library.SingleLiveEvent
import javax.inject.Inject
import org.json.JSONArray
import org.json.JSONObject

class NotificationViewModel @Inject constructor() : AppViewModel() {

    val listNotifyObservable = SingleLiveEvent<ArrayList<Notification>?>()
    val deletedNotifyObservable = SingleLiveEvent<Boolean>()
    val inboxDetailObservable = SingleLiveEvent<InboxDetailResponse?>()
    val hideKeyboardObservable = SingleLiveEvent<Boolean>()

    /**
     * This class only ever sets it to LIST_INBOX, so INBOX_DETAIL must be assigned from outside
     * for back() to take its first branch.
     */
    var currentView = LIST_INBOX

    // whether times are shown in 24-hour format
    fun is24h(): Boolean {
        return repository.is24h()
    }

    fun updateInboxNumber(isIncrease: Boolean) {
        repository.updateInboxNumber(isIncrease)
    }

    /**
     * From a detail, it returns to the list, posts true on deletedNotifyObservable and consumes
     * the press. Otherwise it requests keyboard hiding and returns false so the caller handles the
     * press.
     */
    fun back(): Boolean {
        return when (currentView) {
            INBOX_DETAIL -> {
                currentView = LIST_INBOX
                deletedNotifyObservable.value = true
                true
            }
            else -> {
                hideKeyboardObservable.value = true
                false
            }
        }
    }

    fun getListNotification(start: Int, number: Int, showLoad: Boolean) {
        val userIdAndFleetId = repository.userIdAndFleetId
        val queries = HashMap<String, Any>()
        // Both !! throw if userIdAndFleetId lacks fleetId or userId.
        queries["fleetId"] = userIdAndFleetId["fleetId"]!!
        queries["from"] = start
        queries["size"] = number
        val criteria = HashMap<String, Any?>()
        criteria["userId"] = userIdAndFleetId["userId"]!!
        criteria["appDelete"] = false
        criteria["appType"] = arrayOf("passenger")
        queries["criteria"] = criteria
        if (showLoad) {
            showLoading()
        }

        // A missing list is posted as an empty list, so null means only failure. closeLoading runs
        // even when showLoad was false.
        viewModelScope.networkBoundResource2(
            { repository.getListInbox(queries) },
            onFetchSuccess = {
                closeLoading()
                currentView = LIST_INBOX
                val list = it.list ?: arrayListOf()
                listNotifyObservable.value = list
            },
            onFetchFailed = {
                listNotifyObservable.value = null
                closeLoading()
            }
        )
    }

    /**
     * On success, updateInboxNumber(false) adjusts the stored inbox count. With no onFetchFailed
     * handler, a failure leaves the count as it was. userInfo must be non-null, or !! throws.
     */
    fun readNotification(notification: Notification?) {
        val obj = JSONObject()
        obj.put("id", notification?._id)
        obj.put("userId", repository.userInfo!!.userId)

        viewModelScope.networkBoundResource(
            { repository.readInbox(obj) },
            onFetchSuccess = {
                repository.updateInboxNumber(false)
            }
        )
    }

    /**
     * A null list is left out of the body. With both lists null, an empty object is still sent.
     */
    fun deleteNotification(id: ArrayList<String>?, contentId: ArrayList<String>?) {
        val obj = JSONObject()
        if (id != null) {
            obj.put("listInbox", JSONArray(id))
        }
        if (contentId != null) {
            obj.put("contentId", JSONArray(contentId))
        }
        showLoading()
        viewModelScope.networkBoundResource({ repository.deleteInbox(obj) },
            onFetchSuccess = {
                closeLoading()
                currentView = LIST_INBOX
                deletedNotifyObservable.value = true
            },
            onFetchFailed = {
                closeLoading()
                deletedNotifyObservable.value = false
            }
        )
    }

    /**
     * A failure calls showLoadingError rather than closeLoading, then posts null.
     */
    fun getInboxDetail(inboxId: String) {
        showLoading()
        viewModelScope.networkBoundResource2(
            { repository.getInboxDetail(inboxId) },
            onFetchSuccess = {
                closeLoading()
                inboxDetailObservable.value = it
            },
            onFetchFailed = {
                showLoadingError()
                inboxDetailObservable.value = null
            }
        )
    }

    companion object {
        const val LIST_INBOX = 1
        const val INBOX_DETAIL = 2
    }
}
