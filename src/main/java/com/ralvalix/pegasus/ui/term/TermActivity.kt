/*
 * Puts the injected term fragment into content_frame. The fragment is provided lazily, so it is
 * only built when the frame is still empty.
 */
package com.ralvalix.pegasus.ui.term

import android.os.Bundle
import com.ralvalix.pegasus.AppActivity2
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.util.closeProgress
import com.ralvalix.pegasus.util.replaceFragmentInActivity
import javax.inject.Inject

/** Shows the terms, privacy or instruction page named by the intent's scheme. */
class TermActivity : AppActivity2<TermViewModel>() {
    @Inject
    lateinit var termFragment: dagger.Lazy<TermFragment>

    override fun getViewModel(): Class<TermViewModel> = TermViewModel::class.java
    override fun getDefaultLayout(): Int = R.layout.term_act

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the fragment manager has already restored the fragment, so this check
        // keeps a second copy from being added.
        if (supportFragmentManager.findFragmentById(R.id.content_frame) == null) {
            replaceFragmentInActivity(termFragment.get(), R.id.content_frame)
        }
    }

    /**
     * Closes any progress dialog still open before the activity goes away.
     */
    override fun onDestroy() {
        closeProgress()
        super.onDestroy()
    }
}
