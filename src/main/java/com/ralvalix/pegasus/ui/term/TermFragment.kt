/*
 * Shows a web page in the fragment's WebView, chosen by the hosting activity's intent scheme: the
 * instruction scheme loads the URL carried in the intent data, the terms scheme loads the terms of
 * use, and any other scheme loads the privacy page. For terms and privacy, the URL comes from the
 * presenter's about settings when contentFrom is "customized", and from a string resource
 * otherwise. When no usable URL is found, the activity is finished. Once a page finishes loading,
 * closeMessage is called on the activity.
 */
package com.ralvalix.pegasus.ui.term

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import com.ralvalix.pegasus.AppFragment2
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.util.closeMessage
import com.ralvalix.pegasus.util.showProgress
import com.mivitra.lib.library.anotation.ActivityScoped

import javax.inject.Inject

import kotlinx.android.synthetic.main.term_frag.*

@ActivityScoped
class TermFragment @Inject constructor() : AppFragment2<TermViewModel>() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Nothing is configured when there is no activity or intent, so the WebView stays blank.
        activity?.intent?.let { intent ->
            wvTerm.webChromeClient = object : WebChromeClient() {}
            wvTerm.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) { activity?.closeMessage() }
            }

            wvTerm.settings.javaScriptEnabled = true

            val pax = presenter!!.aboutSetting?.pax
            val contentFrom = pax?.contentFrom
            val termOfUse = pax?.termOfUse

            when (intent.scheme) {
                "com.apptaxi.pax.instruction" -> {
                    // Removing the scheme prefix leaves the rest of the data string as the URL.
                    // Unlike the other two branches, this path shows no progress.
                    val newUrl = intent.dataString?.replace("com.apptaxi.pax.instruction:", "")

                    if (newUrl == null) {
                        activity?.finish()
                        return
                    }

                    wvTerm.loadUrl(newUrl)
                }
                "com.apptaxi.pax.terms" -> {
                    setTitle(getString(R.string.term_of_use))
                    // A customized source with a null or empty termOfUse finishes the activity
                    // rather than falling back to the resource link.
                    val url = if (contentFrom == "customized") termOfUse
                    else getString(R.string.link_term)
                    if (url.isNullOrEmpty()) {
                        activity?.finish()
                        return
                    }
                    activity?.showProgress()
                    wvTerm.loadUrl(url)
                }
                else -> {
                    setTitle(getString(R.string.privacy))
                    val policy = pax?.policy
                    val url = if (contentFrom == "customized") policy
                    else getString(R.string.link_privacy)
                    if (url.isNullOrEmpty()) {
                        activity?.finish()
                        return
                    }
                    activity?.showProgress()
                    wvTerm.loadUrl(url)
                }
            }
        }
    }

    override fun getDefaultLayout(): Int {
        return R.layout.term_frag
    }
}
