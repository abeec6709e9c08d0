/*
 * Hosts the chat fragment for one booking and routes back presses through it. The fragment is
 * added only when the container is empty, because after a recreation the fragment manager restores
 * the old one. The toolbar's up arrow goes through onBackPressed, so both ways out ask the
 * fragment first.
 */
package com.ralvalix.pegasus.ui.messages

import android.os.Bundle
import android.view.MenuItem
import com.ralvalix.pegasus.AppActivity2
import com.ralvalix.pegasus.AppFragment2
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.util.bindLoading
import com.ralvalix.pegasus.util.closeProgress
import com.ralvalix.pegasus.util.replaceFragmentInActivity
import javax.inject.Inject

/** Chat with the driver of the booking given in extra "bookId". */
class MessagesActivity : AppActivity2<MessagesViewModel>() {
    @Inject
    lateinit var messagesFragment: MessagesFragment

    override fun getViewModel(): Class<MessagesViewModel> = MessagesViewModel::class.java

    override fun getDefaultLayout(): Int = R.layout.messages_act

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        if (supportFragmentManager.findFragmentById(R.id.content_frame) == null) {
            replaceFragmentInActivity(messagesFragment, R.id.content_frame)
        }
        bindLoading(getPresenter()!!, findViewById(R.id.tvError)!!)
    }

    override fun onDestroy() {
        closeProgress()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(R.id.content_frame) as? AppFragment2<*>
        // If the fragment's back() returns true, the press is consumed. Any other result, or no
        // AppFragment2 in the frame, falls through to the default behaviour.
        if (fragment?.back() != true) super.onBackPressed()
    }
}
