/*
 * Hosts ReferFragment in flRefer and shows the presenter's loading state in tvReferMessage.
 */
package com.ralvalix.pegasus.ui.refer

import android.os.Bundle
import com.ralvalix.pegasus.AppActivity2
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.util.bindLoading
import com.ralvalix.pegasus.util.replaceFragmentInActivity
import kotlinx.android.synthetic.main.refer_act.*

/** Hosts the refer-a-friend screen. */
class ReferActivity : AppActivity2<ReferViewModel>() {

    override fun getViewModel(): Class<ReferViewModel> = ReferViewModel::class.java
    override fun getDefaultLayout(): Int = R.layout.refer_act

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindLoading(getPresenter()!!, tvReferMessage)
        // Added only on first creation; after recreation the restored fragment is kept.
        if (savedInstanceState == null) replaceFragmentInActivity(ReferFragment(), R.id.flRefer)
    }
}
