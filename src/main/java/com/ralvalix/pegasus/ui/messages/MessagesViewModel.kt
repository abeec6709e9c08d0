/*
 * Runs the chat screen for one booking: it reads cached messages and the book through the
 * repository, sends messages, loads history from the server and uploads image or audio
 * attachments. Sending saves the message locally first, then starts a 30-second Rx timer keyed by
 * message id, then runs the network request. A successful reply sets status 1 and cancels that
 * timer, while an expired timer sets status 0. Results reach observers through the SingleLiveEvent
 * fields, and any timers still held are disposed in onCleared.
 */
package com.ralvalix.pegasus.ui.messages

import androidx.lifecycle.viewModelScope
import com.ralvalix.pegasus.AppViewModel
import com.ralvalix.pegasus.data.model.book.Book
import com.ralvalix.pegasus.data.model.book.Message
import com.ralvalix.pegasus.data.source.remote.ServiceUtils
import com.ralvalix.pegasus.util.networkBoundResource
import com.ralvalix.pegasus.util.networkBoundResource2
import com.mivitra.lib.library.SingleLiveEvent
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.json.JSONObject
import java.io.File
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class MessagesViewModel @Inject constructor() : AppViewModel() {

    val message = SingleLiveEvent<Message?>()

    val messages = SingleLiveEvent<List<Message>?>()

    /**
     * Maps a message id to its pending acknowledgement timer; success removes the entry, while a
     * timer that fires stays in the map until onCleared.
     */
    private val requestChatStack = HashMap<String, Disposable?>()

    val is24H: Boolean
        get() = repository.is24h

    val isShowToolTip: Boolean
        get() = repository.isShowToolTip

    fun hideToolTip() {
        repository.hideToolTip()
    }

    fun getBook(id: String): Book? {
        return repository.getBook(id)
    }

    fun getMessages(bookId: String): ArrayList<Message>? {
        return repository.getMessages(bookId)
    }

    fun sendMessage(model: Message, book: Book) {
        addMessageSend(model, book)
        // The !! calls throw if the book lacks a driver user id, fleet id or booking id, after the
        // message has already been stored by addMessageSend.
        val jData: JSONObject = ServiceUtils.getJSONSendMessage(book.driverUserId!!, book.fleetId!!, book.bookId!!, book.driverPhone, model.message,model.id)
        // The timer starts before the request so that a reply that never arrives still marks the
        // message as failed.
        saveWaitingAckForChat(model.id)
        networkBoundResource(
            viewModelScope,
            {
                repository.sendMessage(jData)
            },
            {
                // Status 1 marks the message delivered; removing and disposing its timer
                // afterwards stops the timeout from overwriting it with status 0.
                repository.updateMessageStatus(it.id, 1)
                it.bookId = book.bookId!!
                it.status = 1
                it.isSender = true
                message.value = it
                val disposable = requestChatStack.remove(it.id)
                if (disposable != null && !disposable.isDisposed) {
                    disposable.dispose()
                }
            }
        )

    }

    // Marks the message as failed when no acknowledgement arrives within 30 seconds.
    private fun saveWaitingAckForChat(id: String) {
        requestChatStack[id] = Observable.timer(30000L, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                repository.updateMessageStatus(id, 0)
                // The id must contain '-', because the second segment becomes the first
                // constructor argument; for example "x-42" gives "42", and an id without '-'
                // throws inside the subscriber.
                message.value = Message(id.split("-")[1], id, true, null, null, 0)
            }, Consumer { })
    }

    override fun onCleared() {
        // Disposes all timers still held, so none fires into a cleared view model.
        requestChatStack.values.forEach { it?.dispose() }
        super.onCleared()
    }

    private fun addMessageSend(model: Message, book: Book) {
        repository.addMessageSend(model, book.bookId!!)
    }

    fun loadMessage(bookId: String) {
        networkBoundResource2(
            viewModelScope,
            {
                repository.loadMessage(bookId)
            },
            {
                messages.call()
            },
            { list ->
                val userId = repository.userIdAndFleetId["userId"]
                // Each fetched message is marked status 1 and flagged as sent by this user when
                // its sender equals the stored userId; the same objects are changed in place and
                // copied into a new ArrayList for saving.
                list.mapTo(ArrayList(list.size)) {
                    it.status = 1
                    it.isSender = userId == it.sender
                    it
                }.run {
                    repository.addMessages(this)
                }
            },
            {
                messages.call()
            }
        )
    }

    val uploadImageObservable = SingleLiveEvent<List<String>?>()
    fun uploadFile(file: File, bookId: String) {
        val requestBody = RequestBody.create(MediaType.parse("text/plain"), bookId)
        val requestFile = RequestBody.create(MediaType.parse("image/png"), file)
        val body = MultipartBody.Part.createFormData("files", file.name, requestFile)
        // Loading is closed in both the success and the failure callbacks, so the indicator never
        // stays open.
        showLoading()
        networkBoundResource2(
            viewModelScope,
            {
                repository.uploadImageChat(body, requestBody)
            },
            {
                closeLoading()
                // Relative paths get repository.imageUrl as a prefix, for example "img/a.png"
                // becomes imageUrl + "img/a.png"; anything starting with "http", including https,
                // is kept as it is.
                uploadImageObservable.value = it.map { url ->
                    if(!url.startsWith("http")){
                        repository.imageUrl+url
                    }else
                        url

                }
            }, onFetchFailed = { closeLoading() })
    }


    val recordUpload = SingleLiveEvent<List<String>?>()

    fun uploadAudioFile(recordFile: File?, bookId: String, type:String) {
        // A null file does nothing: no loading indicator and no request.
        if (recordFile != null) {
            val requestBody = RequestBody.create(MediaType.parse("text/plain"), bookId)
            // The type is appended to the MIME prefix, so "mp4" gives "audio/mp4".
            val requestFile = RequestBody.create(MediaType.parse("audio/"+type), recordFile)
            val body = MultipartBody.Part.createFormData("files", recordFile.name, requestFile)
            showLoading()
            networkBoundResource2(
                viewModelScope,
                {
                    // Audio goes to the same upload call as images, under the same "files" form
                    // field.
                    repository.uploadImageChat(body, requestBody)
                },
                {
                    closeLoading()
                    recordUpload.value = it.map { url ->
                        if(!url.startsWith("http")){
                            repository.imageUrl+url
                        }else
                            url

                    }
                }, onFetchFailed = { closeLoading() })
        }
    }

}
