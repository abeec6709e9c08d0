/*
 * Shows the payment fragment of a top-up in flThirdParty. The fragment is added only when there is
 * no saved state, so after recreation the restored one is reused. EXTRA_RESPONSE names the intent
 * key for the top-up response.
 */
package com.ralvalix.pegasus.ui.third_party

import android.os.Bundle
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.util.replaceFragmentInActivity
import dagger.android.support.DaggerAppCompatActivity

/** Hosts the payment page of a third-party top-up. */
class ThirdPartyActivity : DaggerAppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.third_party_act)
        if (savedInstanceState == null) replaceFragmentInActivity(ThirdPartyFragment(), R.id.flThirdParty)
    }

    companion object {
        const val EXTRA_RESPONSE = "TopUpGCashResponse"
    }
}
