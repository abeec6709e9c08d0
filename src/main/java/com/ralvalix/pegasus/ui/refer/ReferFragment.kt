/*
 * Shows the refer-a-friend text from shareObserver and shares its subject and text through the
 * system chooser; the content is requested only when the fragment is first created.
 */
package com.ralvalix.pegasus.ui.refer

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import com.ralvalix.pegasus.AppFragment2
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.util.addOnClick
import kotlinx.android.synthetic.main.refer_frag.*

/** Shows the refer-a-friend text and shares it. */
class ReferFragment : AppFragment2<ReferViewModel>() {

    override fun getDefaultLayout(): Int = R.layout.refer_frag

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val presenter = presenter!!
        presenter.shareObserver.observe(viewLifecycleOwner, Observer {
            tvReferText.text = it?.sendReferFriends ?: ""
            // Share stays disabled until the text has arrived.
            btnReferShare.isEnabled = it?.sendReferFriends != null
        })
        btnReferShare.addOnClick {
            // Reads the current value at tap time; a tap before any content arrives does nothing.
            presenter.shareObserver.value?.let {
                val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT, it.sendReferFriendsSubject)
                        .putExtra(Intent.EXTRA_TEXT, it.sendReferFriends)
                startActivity(Intent.createChooser(send, getString(R.string.uig_refer_share)))
            }
        }
        // Fetched only when savedInstanceState is null, not on every view recreation.
        if (savedInstanceState == null) presenter.getContentShare()
    }
}
