/*
 * Opens the web page screen with view intents whose URI scheme picks the page: terms, privacy, or
 * instruction with its address after the colon. Through Robolectric's WebView shadow, the tests
 * check which URL was loaded, the action bar title, and that the progress dialog, kept as a tag on
 * the decor view, closes when the page finishes. The fleet's about setting decides the source.
 * With "default", terms and privacy load the server's own pages instead of the fleet's URL. With
 * "customized" and an empty terms URL, the screen finishes at once.
 */
package com.ralvalix.pegasus.ui.term

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.data.model.fleet.FleetInfo
import com.ralvalix.pegasus.open
import com.ralvalix.pegasus.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TermActivityTest {
    /**
     * Each call starts a fresh activity from an ACTION_VIEW intent built from the given URI.
     */
    private fun page(uri: String) = open(TermActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(uri))).get()
    private fun web(activity: TermActivity) = activity.findViewById<WebView>(R.id.wvTerm)

    @Test
    fun termsIntentShowsTheFleetsTermsAndClosesTheProgressWhenLoaded() {
        // The terms URL stored with the signed-in user's fleet setting is the page expected to
        // load.
        val terms = signIn().aboutSetting!!.pax!!.termOfUse!!
        assertTrue(terms.startsWith("http://127.0.0.1:3000/pages/terms"))
        val activity = page("com.apptaxi.pax.terms:")
        val web = web(activity)
        assertEquals(terms, shadowOf(web).lastLoadedUrl)
        assertEquals(activity.getString(R.string.term_of_use), activity.supportActionBar!!.title)
        // The progress dialog is reached through a view tag rather than a field, and it must still
        // be showing at this point.
        val progress = activity.window.decorView.getTag(R.id.progress_dialog) as Dialog
        assertTrue(progress.isShowing)
        // Calling onPageFinished on the client directly stands in for the page finishing its load.
        shadowOf(web).webViewClient.onPageFinished(web, terms)
        assertFalse(progress.isShowing)
    }

    @Test
    fun instructionPrivacyAndTheFleetsChoiceOfPages() {
        val repository = signIn()
        assertEquals("http://127.0.0.1:3000/help", shadowOf(web(page("com.apptaxi.pax.instruction:http://127.0.0.1:3000/help"))).lastLoadedUrl)
        val privacy = page("com.apptaxi.pax.privacy:")
        assertEquals(repository.aboutSetting!!.pax!!.policy, shadowOf(web(privacy)).lastLoadedUrl)
        assertEquals(privacy.getString(R.string.privacy), privacy.supportActionBar!!.title)
        // Replaces the stored about setting with one holding only contentFrom and the terms URL,
        // so pages opened afterwards read the new values.
        fun about(from: String, terms: String?) = repository.addAboutSetting(FleetInfo.AboutSetting().apply {
            pax = FleetInfo.AboutSetting.Pax().apply { contentFrom = from; termOfUse = terms }
        })
        about("default", "http://127.0.0.1:3000/own-terms")
        // With contentFrom "default", the fleet's own terms URL set just above is ignored in
        // favour of the server's page.
        assertEquals("http://127.0.0.1:3000/pages/terms", shadowOf(web(page("com.apptaxi.pax.terms:"))).lastLoadedUrl)
        assertEquals("http://127.0.0.1:3000/pages/privacy", shadowOf(web(page("com.apptaxi.pax.privacy:"))).lastLoadedUrl)
        about("customized", "")
        // An empty terms URL under customized content leaves nothing to load, so the activity is
        // expected to finish straight away.
        assertTrue(page("com.apptaxi.pax.terms:").isFinishing)
    }
}
