/*
 * Covers the app update screen, both when started directly with a package id and release notes and
 * when a force-update push starts it. Started directly, it lists the notes and opens the store
 * page for the package. Later records the reminder in the repository, starts home and finishes. A
 * force-update push opens it without Later, so updating is the only way on.
 */
package com.ralvalix.pegasus.ui.update

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ListView
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.Stand
import com.ralvalix.pegasus.open
import com.ralvalix.pegasus.signIn
import com.ralvalix.pegasus.startedActivity
import com.ralvalix.pegasus.ui.home.HomeActivity
import com.ralvalix.pegasus.waitFor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateActivityTest {
    @Test
    fun showsWhatIsNewOpensTheStorePageAndLaterRemindsAndGoesHome() {
        // getIntent bundles the package id together with the list of notes shown on the screen.
        val intent = UpdateActivity.getIntent(RuntimeEnvironment.getApplication(), "com.example.taxi",
                arrayListOf("Faster booking", "New wallet"))
        val activity = open(UpdateActivity::class.java, intent).get()
        val list = activity.findViewById<ListView>(R.id.lvWhatIsNew)
        assertEquals(listOf("Faster booking", "New wallet"), (0 until list.adapter.count).map { list.adapter.getItem(it) })
        activity.findViewById<Button>(R.id.btnUpdate).performClick()
        // Clicking update is expected to start an ACTION_VIEW intent whose data is the market
        // details URI for the given package.
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=com.example.taxi", store.dataString)
        val repository = activity.getPresenter()!!.repository
        // The reminded flag is false until Later is pressed.
        assertFalse(repository.isUpdateAppReminded)
        activity.findViewById<Button>(R.id.btnLater).performClick()
        assertTrue(repository.isUpdateAppReminded)
        assertEquals(HomeActivity::class.java.name, startedActivity(activity))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun forceUpdatePushOpensThePromptWithoutLater() {
        val userId = signIn().userInfo!!.userId
        val app = RuntimeEnvironment.getApplication()
        // Two force-update pushes are sent, and only the second one's package is expected in the
        // prompt.
        Stand.push("forceUpdate", JSONObject().put("minRevSupport", "4.6.4000").put("packageId", "com.example.old"), to = userId)
        Stand.push("forceUpdate", JSONObject().put("minRevSupport", "4.7.0").put("packageId", "com.example.new"), to = userId)
        var intent: Intent? = null
        // Recorded starts are consumed one at a time until one targets the update screen, and that
        // intent is kept for opening it.
        waitFor(what = "update prompt") { shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == UpdateActivity::class.java.name }?.also { intent = it } != null }
        assertEquals("com.example.new", intent!!.getStringExtra(UpdateActivity.PACKAGE_ID))
        val activity = open(UpdateActivity::class.java, intent).get()
        // Opened from the push, the screen hides Later entirely.
        assertEquals(View.GONE, activity.findViewById<Button>(R.id.btnLater).visibility)
        activity.findViewById<Button>(R.id.btnUpdate).performClick()
        assertEquals("market://details?id=com.example.new", shadowOf(activity).nextStartedActivity.dataString)
    }
}
