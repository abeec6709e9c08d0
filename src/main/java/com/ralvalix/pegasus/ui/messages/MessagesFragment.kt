/*
 * Runs the chat screen for one booking. It loads the book for bookId and shows its driver and
 * vehicle as the title. Messages reach MessagesAdapter from presenter LiveData and from bus
 * events. Outgoing content takes three paths that all end in onSendMessages: typed or template
 * text, a photo that is captured or picked, then cropped and uploaded, and a voice recording
 * uploaded as an audio file. A permission request stores the pending photo action in pendingAction
 * and the asked permissions in request, so onRequestPermissionsResult can resume it. Both popups
 * are built before any click or focus handler can reach them; if no book is found, the activity is
 * finished instead.
 */
package com.ralvalix.pegasus.ui.messages

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.Button

import androidx.lifecycle.Observer

import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.AppFragment2
import com.ralvalix.pegasus.data.model.book.Book
import com.ralvalix.pegasus.data.model.book.Message
import com.ralvalix.pegasus.ui.book.detail.MyBookDetailActivity
import com.ralvalix.pegasus.ui.note.InstructionsEvent
import com.ralvalix.pegasus.ui.note.NoteActivity
import com.ralvalix.pegasus.ui.trip.event.UpdateBookEvent
import com.ralvalix.pegasus.util.CropActivity
import com.ralvalix.pegasus.util.addOnClick
import com.ralvalix.pegasus.util.addTextChange
import com.ralvalix.pegasus.util.createDialog
import com.ralvalix.pegasus.util.showToastRed
import com.mivitra.lib.library.anotation.ActivityScoped
import com.mivitra.mapprovider.utils.LocationUtils
import com.squareup.otto.Subscribe

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip

import kotlinx.android.synthetic.main.messages_frag.view.*
import kotlinx.android.synthetic.main.profile_avatar_dialog.view.*

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.Date

import javax.inject.Inject

@ActivityScoped
class MessagesFragment @Inject constructor() : AppFragment2<MessagesViewModel>() {

    override fun getDefaultLayout(): Int = R.layout.messages_frag

    lateinit var adapter: MessagesAdapter
    @Inject
    lateinit var bookId : String
    private val msgTemps: ArrayList<String> = arrayListOf()
    private lateinit var popupWindow: MessageTempPopup
    private lateinit var popupWindowRecord: MessageRecordPopup
    /**
     * Holds CAPTURE_PHOTO or PICK_PHOTO while a permission dialog is open, and -1 when nothing is
     * pending.
     */
    private var pendingAction: Int = -1
    private var mBook: Book? = null
    /**
     * Target of the camera capture; onActivityResult reads it back for CAPTURE_PHOTO, because the
     * camera result carries no data for it.
     */
    private var uri: Uri? = null
    private var tooltip: SimpleTooltip? = null
    /**
     * Non-null only between a successful start in startRecording and the next stopRecording.
     */
    private var recorder: MediaRecorder? = null
    /**
     * Set by the record popup's start callback before recording begins, and cleared by clearRecord
     * and when an audio upload result arrives.
     */
    private var recordFile: File? = null
    /**
     * Permissions asked in the latest request; onRequestPermissionsResult checks the grants
     * against this same list.
     */
    private var request: ArrayList<String>? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)

        //show tool tip for message
        tooltip = SimpleTooltip.Builder(requireContext())
            .anchorView(requireView().imvCamera)
            .text(getString(R.string.tooltip_send_photo))
            .contentView(R.layout.tooltip)
            .gravity(Gravity.TOP)
            .arrowColor(Color.parseColor("#5891D8"))
            .animated(true)
            .overlayOffset(0.0f)
            .transparentOverlay(true)
            .build()

        savedInstanceState?.let {
            // Restored id, written by onSaveInstanceState under the same key.
            bookId = savedInstanceState.getString("bookId")!!
        }

        presenter!!.message.observe(this, Observer {
            it?.let {
                updateMessage(it)
            }
        })

        presenter!!.messages.observe(this, Observer {
            // The emitted value is ignored; the list is read again from the presenter for this
            // bookId and appended with addAll, while the refresh runs even when nothing was added.
            val messages = presenter!!.getMessages(bookId)
            if (messages != null && messages.isNotEmpty()) {
                adapter.addAll(messages)
            }
            adapter.notifyDataSetChanged()
        })

        presenter!!.uploadImageObservable.observe(this, Observer {
            // Upload results arrive as a list, and only its first entry is sent as the message
            // body.
            if (it != null && it.isNotEmpty()) {
                onSendMessages(it[0])
            }
        })

        presenter!!.recordUpload.observe(this, Observer {
            // Clearing the file first means a later send tap from the record popup finds null and
            // skips sendRecord.
            recordFile = null
            if (it != null && it.isNotEmpty()) {
                onSendMessages(it[0])
            }
        })

        mBook = presenter!!.getBook(bookId)
        if (mBook != null) {
            setTitle(mBook?.driverFirstName ?: "")
            var modelPlate = mBook?.plateNumber
            // With model "Sedan" and plate "AB12" the subtitle becomes "Sedan • AB12"; with an
            // empty model only the plate is used.
            if (!mBook?.vehicleModeAndMake.isNullOrEmpty()) {
                modelPlate =
                    "${mBook?.vehicleModeAndMake} • ${mBook?.plateNumber}".format()
            }
            setsSubTitle(
                modelPlate.toString()
            )

            initTemp()

            //record voice
            initRecordPopup()

            initAdapter()
            // Send starts disabled, and the text watcher below toggles it with the field's
            // emptiness, swapping the icon to match.
            requireView().imvSend.isEnabled = false

            requireView().edtMessages.addTextChange {
                if (requireView().edtMessages.text!!.isNotEmpty()) {
                    requireView().imvSend.isEnabled = true
                    requireView().imvSend.setImageResource(R.drawable.ic_chat_sent_enable)
                } else {
                    requireView().imvSend.isEnabled = false
                    requireView().imvSend.setImageResource(R.drawable.ic_chat_sent_disable)
                }
            }

            requireView().edtMessages.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    if (popupWindowRecord.isShowing) {
                        popupWindowRecord.dismiss()
                    }
                    stopRecording()
                    requireView().imv_voice.setImageResource(R.drawable.ic_action_record_unavailable)
                    if (popupWindow.isShowing) {
                        popupWindow.dismiss()
                    }
                }
            }

            requireView().imvCamera.addOnClick {
                // Any half-made recording is dropped before the photo flow starts.
                clearRecord()
                onAvatarClick()
            }

            requireView().imvSend.addOnClick {
                val message = requireView().edtMessages.text.toString()
                onSendMessages(message)
            }

            requireView().imvTemplate.addOnClick {
                clearRecord()
                onTemplateClick()
                requireView().edtMessages.clearFocus()
            }

            requireView().imv_voice.addOnClick {
                clearRecord()
                onRecordClick()
                requireView().edtMessages.clearFocus()
            }
            showKeyboard(requireView().edtMessages)

            // Returning here means the finish below runs only when no book was found.
            return
        }

        requireActivity().finish()
    }

    private fun clearRecord() {
        stopRecording()
        recordFile = null
        // Stops the recorder, drops the file reference and resets the popup's view, in that order.
        popupWindowRecord.initView()
    }

    private fun onRecordClick() {
        if (!popupWindowRecord.isShowing) {
            // When the keyboard is closed, the pending show is paired with opening the keyboard
            // for the text field.
            if (popupWindowRecord.isKeyBoardOpen) {
                popupWindowRecord.showAtBottom()
            } else {
                popupWindowRecord.showAtBottomPending()
                showKeyboard(requireView().edtMessages)
            }

            requireView().imv_voice.setImageResource(R.drawable.ic_action_record_available)
        } else {
            popupWindowRecord.dismiss()
            requireView().imv_voice.setImageResource(R.drawable.ic_action_record_unavailable)
        }
    }

    private fun startRecording() {
        // check runtime permission
        request = ArrayList()
        // the permission must be granted before starting the record
        if (LocationUtils.isNotGranted(requireContext(), Manifest.permission.RECORD_AUDIO)) {
            request!!.add(Manifest.permission.RECORD_AUDIO)
        }

        // If permission is missing, the request goes out and recording stops here; the
        // REQUEST_PERMISSION_AUDIO result calls this method again once it is granted.
        if (!request!!.isEmpty()) {
            requestPermissions(request!!.toTypedArray(), REQUEST_PERMISSION_AUDIO)
            return
        }

        val recorder = MediaRecorder()
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        // Records from the microphone into an MPEG-4 container with AAC audio.
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        RandomAccessFile(recordFile, "rw").use { recorder.setOutputFile(it.fd) }
        try {
            recorder.prepare()
        } catch (e: IOException) {
            recorder.release()
            // On a prepare failure the recorder is released and the field stays null, so
            // stopRecording has nothing to stop.
            return
        }
        recorder.start()

        // Assigned only after start succeeds.
        this.recorder = recorder
    }

    /**
     * The recorder is always released and its reference cleared, even when stop throws.
     */
    private fun stopRecording() {
        try {
            // stop can throw, for example when no audio was captured; the exception is swallowed
            // so release still runs.
            recorder?.stop()
        } catch (e: Exception) {
        } finally {
            recorder?.release()
        }
        this.recorder = null
    }

    private fun sendRecord() {
        // Stopping first finishes writing the file before it is uploaded.
        stopRecording()
        if (recordFile == null || recordFile!!.exists()) {
            // The extension comes from the path, so a file ending in ".mp4" uploads with "mp4";
            // the result comes back through recordUpload.
            val extension = MimeTypeMap.getFileExtensionFromUrl(recordFile!!.absolutePath)
            presenter!!.uploadAudioFile(recordFile!!, bookId, extension)
        }
    }

    @SuppressLint("InflateParams")
    private fun onAvatarClick() {
        val view = layoutInflater.inflate(R.layout.profile_avatar_dialog, null)
        val dialog = requireContext().createDialog()
        view.btnTakePhoto.addOnClick {
            // Each button cancels the dialog before acting, so it is gone before a permission
            // request or another activity appears.
            dialog.cancel()
            //start capture image action with camera
            startAvatarSelect(CAPTURE_PHOTO)
        }
        view.btnLibrary.addOnClick {
            dialog.cancel()
            //pick image from library
            startAvatarSelect(PICK_PHOTO)
        }
        view.findViewById<Button>(com.apptaxi.pax.R.id.btnCancel)!!.addOnClick {
            dialog.cancel()
        }
        dialog.setContentView(view)
        dialog.show()
    }

    private fun startAvatarSelect(type: Int) {
        // check runtime permissions
        request = ArrayList()
        if (LocationUtils.isNotGranted(requireContext(), Manifest.permission.CAMERA)) {
            request!!.add(Manifest.permission.CAMERA)
        }
        if (LocationUtils.isNotGranted(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            request!!.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }

        if (!request!!.isEmpty()) {
            // callback onRequestPermissionsResult
            requestPermissions(request!!.toTypedArray(), REQUEST_PERMISSION)
            //store what user want to do
            pendingAction = type
            return
        }

        var intent = Intent()
        when (type) {
            CAPTURE_PHOTO -> {
                intent.action = MediaStore.ACTION_IMAGE_CAPTURE
                try {
                    // If creating the file throws, uri keeps its previous value, and that value is
                    // passed as the capture output.
                    uri = CropActivity.createNewEmptyFile(requireContext())
                } catch (e: Throwable) {
                }
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            }
            PICK_PHOTO -> {
                intent.type = "image/*"
                intent.action = Intent.ACTION_PICK
                // The pick intent is wrapped in a chooser, and the request code is the action type
                // itself, 3 or 5.
                intent = Intent.createChooser(intent, "Select Picture")
            }
            else -> {

            }
        }
        startActivityForResult(intent, type)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results other than RESULT_OK are ignored, so a cancelled camera, picker or crop does
        // nothing.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                CAPTURE_PHOTO -> {
                    uri?.let {
                        cropCapturedImage(it)
                    }
                }

                PICK_PHOTO -> {
                    if (data != null && data.data != null) {
                        cropCapturedImage(data.data!!)
                    }
                }

                CROP_PHOTO -> {
                    // The crop result is tested for the "data" extra, but the upload uses the path
                    // in "file"; the upload result then reaches onSendMessages through
                    // uploadImageObservable.
                    if (data != null && data.hasExtra("data")) {
                        val file = data.getStringExtra("file")
                        presenter!!.uploadFile(File(file), bookId)
                    }
                }
                else -> {}
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_PERMISSION -> {
                if (LocationUtils.isPermissionGranted(permissions, grantResults, request!!.toTypedArray())) {
                    val action = pendingAction
                    // pendingAction is reset before the retry, so the retry either launches the
                    // intent or stores the action again.
                    pendingAction = -1
                    startAvatarSelect(action)
                } else {
                    activity?.showToastRed(R.string.not_allowed_to_access_library, false)
                }
            }
            REQUEST_PERMISSION_AUDIO -> {
                if (LocationUtils.isPermissionGranted(permissions, grantResults, request!!.toTypedArray())) {
                    startRecording()
                } else {
                    activity?.showToastRed(R.string.not_allowed_to_record, false)
                }
            }
            else -> {}
        }
    }

    /**
     * crop capture image
     * @param picUri Uri
     */
    private fun cropCapturedImage(picUri: Uri) {
        try {
            // Launched with CROP_PHOTO so the cropped file comes back to onActivityResult; a
            // failure is only printed.
            startActivityForResult(CropActivity.callingIntent(requireActivity(), picUri, true), CROP_PHOTO)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("bookId", bookId)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroyView() {
        // The adapter is never built when no book was found, so it is released only if
        // initialized.
        if (::adapter.isInitialized) adapter.release()
        super.onDestroyView()
    }

    private fun initRecordPopup() {
        popupWindowRecord = MessageRecordPopup(
            requireView().lvMessages,
            {
                // The start callback creates a fresh audio file before recording; the send
                // callback acts only if such a file exists, and the cancel callback clears
                // everything.
                recordFile = CropActivity.createFileAudio(requireContext())
                startRecording()
            },
            {
                if (recordFile != null) {
                    sendRecord()
                }
            },
            {
                clearRecord()
            }
        )
        popupWindowRecord.setOnDismissListener {
            requireView().imv_voice.setImageResource(R.drawable.ic_action_record_unavailable)
        }

        popupWindowRecord.setSizeForSoftKeyboard()

        //record popup when keyboard is open/close
        popupWindowRecord.setOnSoftKeyboardOpenCloseListener(object : MessageRecordPopup.OnSoftKeyboardOpenCloseListener {
            override fun onKeyboardOpen(keyBoardHeight: Int) {
                // Opening the keyboard resets the voice icon to its unavailable state.
                requireView().imv_voice.setImageResource(R.drawable.ic_action_record_unavailable)
            }

            override fun onKeyboardClose() {
                if (popupWindowRecord.isShowing) {
                    popupWindowRecord.dismiss()
                }
            }
        })
    }

    private fun initTemp() {
        // Four fixed templates; choosing one sends it at once through onSendMessages.
        msgTemps.add(getString(R.string.messages_hello))
        msgTemps.add(getString(R.string.messages_ready))
        msgTemps.add(getString(R.string.messages_comming_over))
        msgTemps.add(getString(R.string.messages_wating))
        popupWindow = MessageTempPopup(
            requireView().lvMessages,
            msgTemps,
            {
                onSendMessages(it)
            }
        )
        popupWindow.setOnDismissListener {
            requireView().imvTemplate.setImageResource(R.drawable.ic_chat_template)
        }
        popupWindow.setSizeForSoftKeyboard()

        //popup templates when keyboard is open/close
        popupWindow.setOnSoftKeyboardOpenCloseListener(object : MessageTempPopup.OnSoftKeyboardOpenCloseListener {
            override fun onKeyboardOpen(keyBoardHeight: Int) {

                // The tooltip shows only while the presenter's flag allows it, and hideToolTip is
                // called right after so it is not shown again.
                if (presenter!!.isShowToolTip && tooltip != null) {
                    tooltip!!.show()
                    presenter!!.hideToolTip()
                }
            }

            override fun onKeyboardClose() {
                if (popupWindow.isShowing) {
                    popupWindow.dismiss()
                }
                if (tooltip?.isShowing!!) {
                    tooltip?.dismiss()
                }
            }
        })
    }

    private fun initAdapter() {
        // Tapping an item opens NoteActivity in "view" mode, with the message text passed as the
        // image URL and an empty string when it is null.
        adapter =  MessagesAdapter(requireActivity(), this, presenter!!) {
            startActivity(NoteActivity.getIntent(requireActivity(), InstructionsEvent(imageUrl = it.message ?: ""), "view"))
        }
        requireView().lvMessages.adapter = adapter
        // Loading here is what later fires the messages LiveData observed in onViewCreated.
        presenter!!.loadMessage(bookId)
    }

    override fun back(): Boolean {
        activity?.let {
            // When no activity started this one for a result, the book detail for the same bookId
            // is opened; false is returned in every case.
            if (it.callingActivity == null) {
                val intent = Intent(it, MyBookDetailActivity::class.java)
                intent.putExtra("bookId", bookId)
                startActivity(intent)
            }
        }
        return false
    }

    private fun onTemplateClick() {
        // Mirrors onRecordClick: it toggles the template popup, and the icon shows the keyboard
        // while the popup is open.
        if (!popupWindow.isShowing) {
            if (popupWindow.isKeyBoardOpen()) {
                popupWindow.showAtBottom()
            } else {
                popupWindow.showAtBottomPending()
                showKeyboard(requireView().edtMessages)
            }

            requireView().imvTemplate.setImageResource(R.drawable.ic_keyboard)
        } else {
            popupWindow.dismiss()
            requireView().imvTemplate.setImageResource(R.drawable.ic_chat_template)
        }
    }

    private fun onSendMessages(message: String) {
        // Built locally so it can show at once; with bookId "42" and a clock of 1000 ms, chatId is
        // "chat-42-1000".
        val messageModel = Message(
            bookId = bookId,
            chatId = "chat-$bookId-${System.currentTimeMillis()}",
            isSender = true,
            message = message,
            timeStamp = Date().time.toString(),
            status = 2)

        // mBook is non-null here, because every caller is wired only after the book was found.
        presenter!!.sendMessage(messageModel, mBook!!)
        // Added before any reply arrives; updateMessage later updates this entry's status.
        adapter.add(messageModel)
        adapter.notifyDataSetChanged()
        // Clearing the text also disables send through the text watcher.
        requireView().edtMessages.setText(null)
    }

    fun reSendMessage(model: Message) {
        // The same model object is sent again, so later status updates still match its adapter
        // entry.
        presenter!!.sendMessage(model, mBook!!)
    }

    @Subscribe
    fun updateMessage(message: Message) {
        // Events for other books are ignored; this method also serves the presenter's message
        // LiveData.
        if (mBook?.bookId != message.bookId) {
            return
        }

        if (message.isSender) {
            // Sent messages are matched through getPosition, and only the status is copied onto
            // the existing entry; incoming messages are appended.
            if (adapter.getPosition(message) != -1) {
                val item = adapter.getItem(adapter.getPosition(message))
                item!!.status = message.status
            }
        } else {
            adapter.add(message)
        }

        adapter.notifyDataSetChanged()
    }

    @Subscribe
    fun updateBook(event: UpdateBookEvent) {
        // An update for this book with updateStatus -1 closes the screen.
        if (bookId == event.book.bookId && event.book.updateStatus == -1) {
            activity?.finish()
        }
    }

    companion object {
        /**
         * CAPTURE_PHOTO and PICK_PHOTO serve both as pendingAction values and as activity request
         * codes, and the permission codes are kept apart from all three.
         */
        private const val CAPTURE_PHOTO = 3
        private const val CROP_PHOTO = 4
        private const val PICK_PHOTO = 5
        private const val REQUEST_PERMISSION = 103
        private const val REQUEST_PERMISSION_AUDIO = 104
    }
}
