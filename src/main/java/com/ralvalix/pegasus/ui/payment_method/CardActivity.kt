/*
 * Hosts the passenger's payment method list in content_frame, shows the presenter's loading state
 * in tvError, and finishes when the up arrow is tapped.
 */
package com.ralvalix.pegasus.ui.payment_method

import android.os.Bundle
import com.ralvalix.pegasus.AppActivity2
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.ui.payment_method.list_card_frag.ListCardFragment
import com.ralvalix.pegasus.util.bindLoading
import com.ralvalix.pegasus.util.closeProgress
import com.ralvalix.pegasus.util.replaceFragmentInActivity

/** The passenger's payment methods, listed by [ListCardFragment]. */
class CardActivity : AppActivity2<CardViewModel>() {

    override fun getViewModel(): Class<CardViewModel> = CardViewModel::class.java

    override fun getDefaultLayout(): Int = R.layout.card_act

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.uif_payment_methods)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The list is added only when the frame is empty, so a recreated activity keeps its
        // restored fragment and does not stack a second one.
        if (supportFragmentManager.findFragmentById(R.id.content_frame) == null) {
            replaceFragmentInActivity(ListCardFragment(), R.id.content_frame)
        }
        // The layout must contain tvError, or the !! throws here.
        bindLoading(getPresenter()!!, findViewById(R.id.tvError)!!)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up closes this screen instead of navigating to a parent activity.
        finish()
        return true
    }

    override fun onDestroy() {
        closeProgress()
        super.onDestroy()
    }
}
