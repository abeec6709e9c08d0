/*
 * The wallet screen. It uses the top-up view model to load the balance each time it resumes and
 * shows the balance rounded for its currency. The loaded wallet is passed on to the top-up screen,
 * and a history button opens the transactions.
 */
package com.ralvalix.pegasus.ui.wallet

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.Observer
import com.mivitra.lib.library.util.NumberUtils
import com.ralvalix.pegasus.AppActivity2
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.data.network.response.WalletModel
import com.ralvalix.pegasus.ui.wallet.topup.TopupActivity
import com.ralvalix.pegasus.ui.wallet.topup.TopupViewModel
import com.ralvalix.pegasus.ui.wallet.transaction_history.TransactionHistoryActivity
import com.ralvalix.pegasus.util.addOnClick
import com.ralvalix.pegasus.util.bindLoading
import kotlinx.android.synthetic.main.wallet_act.*

/** The wallet: its balance, top up and the transaction history. */
class WalletActivity : AppActivity2<TopupViewModel>() {
    // Holds the last loaded wallet. It is null until the first answer or after a failed one, and
    // in that case the top-up screen gets a null extra.
    private var wallet: WalletModel? = null

    override fun getViewModel(): Class<TopupViewModel> = TopupViewModel::class.java
    override fun getDefaultLayout(): Int = R.layout.wallet_act

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val presenter = getPresenter()!!
        bindLoading(presenter, tvWalletMessage)
        presenter.walletInfoObserver.observe(this, Observer {
            wallet = it?.response
            // With no wallet, the balance shows "-".
            tvWalletBalance.text = wallet?.let { w -> NumberUtils.roundNumber(w.currencyISO, w.value) } ?: "-"
        })
        btnWalletTopup.addOnClick {
            startActivity(Intent(this, TopupActivity::class.java).putExtra(TopupActivity.EXTRA_WALLET, wallet))
        }
        btnWalletHistory.addOnClick { startActivity(Intent(this, TransactionHistoryActivity::class.java)) }
    }

    override fun onResume() {
        super.onResume()
        // The old message is cleared and the balance fetched again on each resume, so the balance
        // changes after returning from a top-up.
        tvWalletMessage.text = ""
        getPresenter()!!.getWalletInfo()
    }
}
