/*
 * Robolectric tests that drive the chat screen of an accepted booking against the Stand stub: text
 * and template messages, a photo passed through the crop screen, a recorded voice clip, and
 * playback of a clip that first fails to load. Each test starts with chat(), which resets the
 * shared companion state of both shadows, signs in, creates the booking, can seed one history
 * message, and opens MessagesActivity. close() destroys that screen after each test. The Keyboard
 * shadow and keyboard() simulate a soft keyboard, which the chat's popups need before they can be
 * read. rows() and stored() compare what the list shows with what the stub saved.
 */
package com.ralvalix.pegasus.ui.messages

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.Stand
import com.ralvalix.pegasus.data.model.book.Message
import com.ralvalix.pegasus.open
import com.ralvalix.pegasus.privateField
import com.ralvalix.pegasus.startedActivity
import com.ralvalix.pegasus.ui.book.detail.MyBookDetailActivity
import com.ralvalix.pegasus.ui.book.detail.accepted
import com.ralvalix.pegasus.ui.book.detail.push
import com.ralvalix.pegasus.ui.book.detail.signedIn
import com.ralvalix.pegasus.ui.note.NoteActivity
import com.ralvalix.pegasus.util.CropActivity
import com.ralvalix.pegasus.waitFor
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowListView
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import java.io.File
import java.io.IOException

/**
 * The Config line installs both shadows for every test in the class, so each ListView and
 * MediaRecorder created here goes through them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MessagesActivityTest.Keyboard::class, MessagesActivityTest.Recorder::class])
class MessagesActivityTest {
    /** A soft keyboard of [height] px hides the bottom of the visible frame (seen from a list, the popups' anchor). */
    @Implements(ListView::class)
    class Keyboard : ShadowListView() {
        @Implementation
        override fun getWindowVisibleDisplayFrame(rect: Rect) {
            // super fills rect with the real frame first, so the subtraction applies to real
            // values. For example, a bottom of 800 with height 300 becomes 500, and height 0
            // leaves the frame unchanged.
            super.getWindowVisibleDisplayFrame(rect)
            rect.bottom -= height
        }

        companion object {
            /**
             * Lives in a companion, so every ListView instance and every test shares it; chat()
             * sets it back to 0 so a raised keyboard does not carry over into the next test.
             */
            var height = 0
        }
    }

    /** A recorder that fails as a device's can: prepare with an IOException, stop with no data; start needs prepare. */
    @Implements(MediaRecorder::class)
    class Recorder : ShadowMediaRecorder() {
        /**
         * Throws only when fail is "prepare"; any other value defers to the stock shadow.
         */
        @Implementation
        override fun prepare() = if (fail == "prepare") throw IOException("busy") else super.prepare()

        @Implementation
        override fun start() {
            // check() throws IllegalStateException unless prepare succeeded, so a recorder started
            // after a failed prepare breaks the test instead of passing silently.
            check(state == ShadowMediaRecorder.STATE_PREPARED)
            super.start()
        }

        @Implementation
        override fun stop() = if (fail == "stop") throw RuntimeException("no data") else super.stop()

        @Implementation
        override fun release() {
            // Counts every release so a test can prove that a recorder was freed after each
            // failure.
            released++
            super.release()
        }

        companion object {
            /**
             * "" injects no failure; "prepare" or "stop" makes that call throw.
             */
            var fail = ""
            var released = 0
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var bookId: String
    private lateinit var userId: String
    /**
     * Kept in a field so close() can reach the screen that chat() opened.
     */
    private lateinit var screen: ActivityController<MessagesActivity>

    private fun chat(history: String? = null): MessagesActivity {
        Keyboard.height = 0
        Recorder.fail = ""
        Recorder.released = 0
        val repo = signedIn()
        userId = repo.userInfo!!.userId!!
        bookId = accepted(repo)
        history?.let { Stand.push("chat", JSONObject().put("bookId", bookId).put("message", it).put("sender", userId), to = "nobody") }
        screen = open(MessagesActivity::class.java, Intent(app, MessagesActivity::class.java).putExtra("bookId", bookId))
        return screen.get()
    }

    /** Closes the chat window, whose layout passes would otherwise run into the next test's start. */
    @After
    fun close() {
        // isInitialized covers a test that fails before chat(), and isDestroyed skips a screen
        // that a test already destroyed itself, as the last test does.
        if (::screen.isInitialized && !screen.get().isDestroyed) screen.pause().stop().destroy()
    }

    /**
     * Casts every adapter item to Message, so the list must hold only Message items.
     */
    private fun rows(a: Activity) = a.findViewById<ListView>(R.id.lvMessages).adapter.let { l -> (0 until l.count).map { l.getItem(it) as Message } }

    /**
     * optJSONArray gives null when the stub has stored nothing for this booking yet, and that case
     * becomes an empty list.
     */
    private fun stored(): List<JSONObject> = Stand.state().getJSONObject("messages").optJSONArray(bookId)
            ?.let { m -> (0 until m.length()).map { m.getJSONObject(it) } } ?: emptyList()

    private fun keyboard(v: View, height: Int) {
        // Sets the shadow height first, then fires a global layout pass so the screen's layout
        // listeners read the new visible frame; a height of 0 hides the keyboard again.
        Keyboard.height = height
        v.viewTreeObserver.dispatchOnGlobalLayout()
    }

    /** The words shown beside the image controls [ids] under [root] ("" where a word is hidden). */
    private fun words(root: View, vararg ids: Int) = ids.map { id ->
        ((root.findViewById<View>(id).parent as ViewGroup).getChildAt(1) as TextView).let { if (it.visibility == View.VISIBLE) it.text.toString() else "" }
    }

    /**
     * Fails through !! when no popup was ever created, and asserts that the latest one is still
     * showing.
     */
    private fun popup() = shadowOf(app).latestPopupWindow!!.also { assertTrue(it.isShowing) }

    @Test
    fun showsHistorySendsTextAndTemplateAndHearsTheDriver() {
        val a = chat("Where are you?")
        waitFor(what = "history") { rows(a).isNotEmpty() }
        val send = a.findViewById<ImageView>(R.id.imvSend)
        val field = a.findViewById<EditText>(R.id.edtMessages)
        // The send button stays disabled while the field is empty, and is enabled by typing and
        // disabled again once the send clears the field.
        assertFalse(send.isEnabled)
        field.setText("Hi there")
        assertTrue(send.isEnabled)
        send.performClick()
        assertEquals("", field.text.toString())
        assertFalse(send.isEnabled)
        // Waits for status 1, which these tests treat as the server's acknowledgement.
        waitFor(what = "acked") { rows(a).any { it.message == "Hi there" && it.status == 1 } }
        a.findViewById<ImageView>(R.id.imvTemplate).performClick()
        // Raises a 300 px keyboard after tapping the template button and before reading the popup;
        // the voice tests use the same order.
        keyboard(a.findViewById(R.id.lvMessages), 300)
        (popup().contentView as ListView).performItemClick(null, 0, 0)
        waitFor(what = "template acked") { rows(a).any { it.message == "Hello" && it.status == 1 } }
        // An incoming push for this booking must show as a row with isSender false.
        push("chat", JSONObject().put("bookId", bookId).put("message", "Two minutes").put("time", System.currentTimeMillis().toString()), userId)
        waitFor(what = "reply") { rows(a).any { it.message == "Two minutes" && !it.isSender } }
        assertTrue(stored().any { it.optString("message") == "Hi there" && it.optString("sender") == userId })
        assertTrue(stored().any { it.optString("message") == "Hello" })
        assertTrue(rows(a).first { it.message == "Where are you?" }.isSender)
        // Back from the chat is expected to start the booking's detail screen.
        a.onBackPressed()
        assertEquals(MyBookDetailActivity::class.java.name, startedActivity(a))
    }

    @Test
    fun photoGoesThroughCropAndOpensInNoteViewer() {
        // Granting both permissions up front lets the camera button go straight to its source
        // dialog.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val a = chat()
        // Writes a real 60×40 PNG so the crop screen has an image it can decode.
        val picture = File(app.cacheDir, "pick.png").apply {
            outputStream().use { Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(0xff2e7d32.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        a.findViewById<ImageView>(R.id.imvCamera).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnLibrary).performClick()
        val pick = shadowOf(a).nextStartedActivityForResult.intent
        // Returns the picked file's Uri as the gallery result; the chat must then ask CropActivity
        // for a result.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        val toCrop = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(CropActivity::class.java.name, toCrop.component!!.className)
        val crop = open(CropActivity::class.java, toCrop).get()
        // Taps Done on every poll until the crop screen finishes, so a crop that is not yet ready
        // on the first tap can still complete.
        waitFor(what = "crop done") {
            shadowOf(crop).clickMenuItem(R.id.actionDone)
            crop.isFinishing
        }
        assertEquals(Activity.RESULT_OK, shadowOf(crop).resultCode)
        // Forwards the crop's own result intent to the chat, which uploads the image and sends its
        // ".png" address as a message.
        shadowOf(a).receiveResult(toCrop, Activity.RESULT_OK, shadowOf(crop).resultIntent)
        waitFor(what = "photo sent") { rows(a).any { it.message!!.endsWith(".png") && it.status == 1 } }
        val url = rows(a).first { it.message!!.endsWith(".png") }.message!!
        assertTrue(stored().any { it.optString("message") == url })
        val list = a.findViewById<ListView>(R.id.lvMessages)
        // Builds the row view straight from the adapter and taps its image, which must open
        // NoteActivity.
        list.adapter.getView(rows(a).indexOfFirst { it.message == url }, null, list).findViewById<View>(R.id.imv_content).performClick()
        val note = open(NoteActivity::class.java, shadowOf(a).nextStartedActivity).get()
        val shown = note.findViewById<LinearLayout>(R.id.llNote).let { l -> (0 until l.childCount).map { l.getChildAt(it) } }
        // The note screen must show an ImageView whose contentDescription is the sent image
        // address.
        assertTrue(shown.any { it is ImageView && it.contentDescription == url })
    }

    @Test
    fun voiceIsRecordedAndSent() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val a = chat()
        a.findViewById<ImageView>(R.id.imv_voice).performClick()
        keyboard(a.findViewById(R.id.lvMessages), 300)
        val record = popup().contentView
        // Starts recording, which makes the popup's Delete and Send labels visible.
        record.findViewById<View>(R.id.imvRecord).performClick()
        // The seven labels are the chat's four controls followed by the popup's three while
        // recording; a hidden label would appear as "".
        assertEquals(listOf("Photo", "Templates", "Voice", "Send", "Delete", "Record", "Send"),
                words(a.window.decorView, R.id.imvCamera, R.id.imvTemplate, R.id.imv_voice, R.id.imvSend) + words(record, R.id.imvDelete, R.id.imvRecord, R.id.imvSend))
        assertEquals(View.VISIBLE, record.findViewById<View>(R.id.imvSend).visibility)
        record.findViewById<View>(R.id.imvSend).performClick()
        waitFor(what = "voice sent") { rows(a).any { it.message!!.endsWith(".m4p") && it.status == 1 } }
        // After a send, the popup returns to its idle state: only Record is labelled and Send is
        // gone.
        assertEquals(View.GONE, record.findViewById<View>(R.id.imvSend).visibility)
        assertEquals(listOf("", "Record", ""), words(record, R.id.imvDelete, R.id.imvRecord, R.id.imvSend))
        val list = a.findViewById<ListView>(R.id.lvMessages)
        val row = list.adapter.getView(rows(a).indexOfFirst { it.message!!.endsWith(".m4p") }, null, list)
        // A ".m4p" message renders with the audio view and a Play label.
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.viewAudio).visibility)
        assertEquals(listOf("Play"), words(row, R.id.imvPlay))
        // Dropping the keyboard to 0 must dismiss the record popup.
        keyboard(a.findViewById(R.id.lvMessages), 0)
        assertFalse(shadowOf(app).latestPopupWindow!!.isShowing)
        // A "cancel" push for the booking must finish the chat screen.
        push("cancel", JSONObject().put("bookId", bookId), userId)
        waitFor(what = "chat closed") { a.isFinishing }
    }

    @Test
    fun recordPopupFillsTheBottomAndAFailedRecorderIsReleased() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val a = chat()
        // Built directly with empty callbacks to check its size: full width, and as tall as the
        // keyboard_height dimension.
        val fresh = MessageRecordPopup(a.findViewById(R.id.lvMessages), {}, {}, {})
        assertEquals(listOf(WindowManager.LayoutParams.MATCH_PARENT, a.resources.getDimension(R.dimen.keyboard_height).toInt()), listOf(fresh.width, fresh.height))
        a.findViewById<ImageView>(R.id.imv_voice).performClick()
        keyboard(a.findViewById(R.id.lvMessages), 300)
        val record = popup().contentView
        // In each round, Record is tapped with one step set to throw and then Delete is tapped.
        // released starts at 0 from chat(), so 2 means one release per failed round.
        for (step in listOf("prepare", "stop")) {
            Recorder.fail = step
            record.findViewById<View>(R.id.imvRecord).performClick()
            record.findViewById<View>(R.id.imvDelete).performClick()
        }
        assertEquals(2, Recorder.released)
    }

    @Test
    fun aVoiceClipThatFailedToLoadLoadsOnTheNextTapAndPlayersAreFreedWithTheChat() {
        var reachable = false
        // Returns no media info until reachable is set, so loading the seeded clip fails the first
        // time.
        ShadowMediaPlayer.setMediaInfoProvider { if (reachable) ShadowMediaPlayer.MediaInfo(60000, 0) else null }
        val a = chat("http://127.0.0.1:3000/uploads/voice.m4p")
        waitFor(what = "history") { rows(a).isNotEmpty() }
        val list = a.findViewById<ListView>(R.id.lvMessages)
        // Rebuilds the row on every call so each tap and drawable check sees the adapter's current
        // state.
        fun play() = list.adapter.getView(0, null, list).findViewById<ImageView>(R.id.imvPlay)
        val first = play()
        // Reads the adapter's private player map through reflection; single() asserts that the one
        // seeded clip has exactly one player.
        val medias = list.adapter.privateField("medias") as Map<*, *>
        val player = medias.values.single() as MediaPlayer
        // EMULATE makes calls in a wrong player state behave as on a device instead of being
        // ignored.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE)
        first.performClick()
        reachable = true
        // The second tap, made after the clip becomes reachable, must load and play it, which
        // shows the pause icon.
        play().performClick()
        assertEquals(R.drawable.ic_pause, shadowOf(play().drawable).createdFromResId)
        screen.pause().stop().destroy()
        // Destroying the chat must release the player, which moves its shadow state to END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    }
}
