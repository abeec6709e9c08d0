/*
 * Loads the injected top-up response's page in a WebView and watches every navigation. When a
 * navigation reaches the response's return address, the hosting activity is finished with
 * RESULT_OK, so the screen that opened it can react to the result.
 */
package com.ralvalix.pegasus.ui.third_party

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.data.network.response.TopUpResponse
import dagger.android.support.DaggerFragment
import kotlinx.android.synthetic.main.third_party_frag.*
import javax.inject.Inject

/** Opens the payment page and closes the screen when the page goes to its return address. */
class ThirdPartyFragment : DaggerFragment() {
    @Inject
    lateinit var response: TopUpResponse.Response

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.third_party_frag, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        wvThirdParty.settings.javaScriptEnabled = true
        wvThirdParty.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Matching is by prefix, so the return address followed by any query still counts.
                // A null returnUrl never matches, and then the screen never closes on its own.
                val returned = response.returnUrl?.let { request.url.toString().startsWith(it) } == true
                if (returned) {
                    requireActivity().setResult(Activity.RESULT_OK)
                    requireActivity().finish()
                }
                // Returning true keeps the WebView from loading the return address itself. False
                // lets every other page load inside the WebView as usual.
                return returned
            }
        }
        // With no url in the response, nothing is loaded.
        response.url?.let { wvThirdParty.loadUrl(it) }
    }
}
