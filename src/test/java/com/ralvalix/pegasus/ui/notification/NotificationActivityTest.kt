/*
 * Exercises the inbox end to end. Two messages are pushed to the signed-in user through the Stand
 * stub. Tapping the posted notification must open NotificationActivity on that message and mark it
 * read on the stub. The list must then open a message, lower the unread count by one and delete a
 * checked message. Finally the screen must open a message straight from an "inboxId" extra. Each
 * check waits on the stub state or on the views, since updates arrive asynchronously.
 */
package com.ralvalix.pegasus.ui.notification

import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.Stand
import com.ralvalix.pegasus.open
import com.ralvalix.pegasus.signIn
import com.ralvalix.pegasus.waitFor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationActivityTest {
    @Test
    fun pushedMessagesAreListedOpenedReadAndDeleted() {
        val repo = signIn()
        val userId = repo.userInfo!!.userId!!
        fun inbox() = Stand.state().getJSONObject("users").getJSONObject(userId).getJSONArray("inbox")
        // Each push reply holds the stored message under "data", and its "_id" identifies it
        // later.
        val pushed = listOf("A", "B").map { Stand.push("newInbox", JSONObject().put("title", "Hello $it").put("body", "Body $it"), to = userId).getJSONObject("data") }
        val notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        // The notification id is expected to be the hashCode of the message's _id, so B's
        // notification can be found.
        waitFor(what = "notification") { notifications.getNotification(pushed[1].getString("_id").hashCode()) != null }
        val tapped = shadowOf(notifications.getNotification(pushed[1].getString("_id").hashCode()).contentIntent).savedIntent
        val fromTap = open(NotificationActivity::class.java, tapped).get()
        waitFor(what = "tapped message") { fromTap.findViewById<TextView>(R.id.tvInboxContent).text == "Body B" }
        assertEquals("Hello B", fromTap.findViewById<TextView>(R.id.tvInboxTitle).text.toString())
        // After B is tapped, B sits at index 0 of the stored inbox and A at index 1.
        waitFor(what = "tapped read") { Stand.state().getJSONObject("users").getJSONObject(userId).getJSONArray("inbox").getJSONObject(0).getBoolean("read") }
        val activity = open(NotificationActivity::class.java).get()
        val items = activity.findViewById<LinearLayout>(R.id.llInboxItems)
        waitFor(what = "two messages") { items.childCount == 2 }
        // Captured before A is opened, so the count must drop by exactly one.
        val unread = repo.inboxNumber
        // Row 1 is A, which matches the stored order. Each row is a LinearLayout with its checkbox
        // at child 0 and its title at child 1.
        val first = (items.getChildAt(1) as LinearLayout).getChildAt(1) as TextView
        assertTrue(first.text.contains("Hello A"))
        first.performClick()
        val content = activity.findViewById<TextView>(R.id.tvInboxContent)
        waitFor(what = "detail") { content.text == "Body A" }
        assertEquals("Hello A", activity.findViewById<TextView>(R.id.tvInboxTitle).text.toString())
        waitFor(what = "read") { inbox().getJSONObject(1).getBoolean("read") }
        waitFor(what = "count down") { repo.inboxNumber == unread - 1 }
        activity.onBackPressed()
        waitFor(what = "list again") { activity.findViewById<View>(R.id.llInboxList).visibility == View.VISIBLE && items.childCount == 2 }
        ((items.getChildAt(0) as LinearLayout).getChildAt(0) as CheckBox).isChecked = true
        activity.findViewById<Button>(R.id.btnInboxDelete).performClick()
        waitFor(what = "deleted") { items.childCount == 1 }
        assertEquals(1, inbox().length())
        assertEquals("Hello A", inbox().getJSONObject(0).getString("title"))
        // Opening with an "inboxId" extra holding the message's contentId must show that message
        // directly.
        val opened = open(NotificationActivity::class.java, Intent().putExtra("inboxId", inbox().getJSONObject(0).getString("contentId"))).get()
        waitFor(what = "opened by id") { opened.findViewById<TextView>(R.id.tvInboxContent).text == "Body A" }
    }
}
