/*
 * Checks that the about screen, for a signed-in user, shows the fleet's name, phone and website
 * from the repository's about setting and the app version, and that its terms and privacy rows
 * each start TermActivity with its own data URI.
 */
package com.ralvalix.pegasus.ui.about

import android.widget.TextView
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.open
import com.ralvalix.pegasus.signIn
import com.ralvalix.pegasus.ui.term.TermActivity
import com.ralvalix.pegasus.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {
    @Test
    fun showsTheFleetsAboutContentAndLinksToTermsAndPrivacy() {
        val repository = signIn()
        val activity = open(AboutActivity::class.java).get()
        val about = activity.findViewById<TextView>(R.id.tvAbout)
        waitFor(what = "about content") { about.text.isNotEmpty() }
        assertEquals("APPTAXI\n+10000000000\nhttp://127.0.0.1:3000", about.text.toString())
        assertEquals("http://127.0.0.1:3000", repository.aboutSetting!!.website)
        assertEquals("Version 4.6.4312", activity.findViewById<TextView>(R.id.tvVersion).text.toString())
        // Each pair is a row id and the data string that the started TermActivity must carry.
        // nextStartedActivity pops one intent per call, so each iteration reads the intent started
        // by its own click.
        for ((id, uri) in listOf(R.id.tvTermOfUse to "com.apptaxi.pax.terms:", R.id.tvPrivacy to "com.apptaxi.pax.privacy:")) {
            activity.findViewById<TextView>(id).performClick()
            val page = shadowOf(activity).nextStartedActivity
            assertEquals(TermActivity::class.java.name, page.component!!.className)
            assertEquals(uri, page.dataString)
        }
    }
}
