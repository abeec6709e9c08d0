/*
 * Shows the app version and the fleet's contact lines, and opens the terms and privacy pages in
 * TermActivity. The about setting arrives through aboutObservable, and loader drives the progress
 * dialog.
 */
package com.ralvalix.pegasus.ui.about

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.Observer
import com.ralvalix.pegasus.AppActivity2
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.ui.term.TermActivity
import com.ralvalix.pegasus.util.addOnClick
import com.ralvalix.pegasus.util.closeProgress
import com.ralvalix.pegasus.util.showProgress
import kotlinx.android.synthetic.main.about_act.*

class AboutActivity : AppActivity2<AboutViewModel>() {
    override fun getViewModel(): Class<AboutViewModel> = AboutViewModel::class.java
    override fun getDefaultLayout(): Int = R.layout.about_act

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.uie_menu_about)
        val presenter = getPresenter()!!
        tvVersion.text = getString(R.string.uie_about_version, VERSION)
        presenter.loader.observe(this, Observer { if (it == true) showProgress() else closeProgress() })
        // Null parts are dropped and empty ones filtered out before joining with newlines. With no
        // about setting the fleet phone stands in, so only the name and fleet phone show.
        presenter.aboutObservable.observe(this, Observer { about ->
            tvAbout.text = listOfNotNull(presenter.fleetName, about?.phone ?: presenter.fleetPhone, about?.website)
                    .filter { it.isNotEmpty() }.joinToString("\n")
        })
        tvTermOfUse.addOnClick { openPage("com.apptaxi.pax.terms:") }
        tvPrivacy.addOnClick { openPage("com.apptaxi.pax.privacy:") }
    }

    private fun openPage(uri: String) {
        // The intent names TermActivity explicitly, so the URI is passed to that screen as data
        // rather than resolved by the system.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri), this, TermActivity::class.java))
    }

    override fun onDestroy() {
        // Dismisses a progress dialog still open if the screen goes away while loading.
        closeProgress()
        super.onDestroy()
    }

    companion object {
        const val VERSION = "4.6.4312"
    }
}
