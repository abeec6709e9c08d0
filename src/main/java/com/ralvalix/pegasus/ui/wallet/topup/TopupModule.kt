package com.ralvalix.pegasus.ui.wallet.topup

import com.ralvalix.pegasus.data.network.response.WalletModel
import dagger.Module
import dagger.Provides

/** Gives the top-up screen the wallet its caller put on the intent. */
@Module
abstract class TopupModule {

    @Module
    companion object {
        @Provides
        @JvmStatic
        internal fun walletInfoModel(activity: TopupActivity): WalletModel? =
                activity.intent.getSerializableExtra(TopupActivity.EXTRA_WALLET) as? WalletModel
    }
}
