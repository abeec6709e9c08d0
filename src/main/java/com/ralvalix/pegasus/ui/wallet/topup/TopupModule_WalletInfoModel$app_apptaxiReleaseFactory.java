/*
 * Supplies a possibly null WalletModel through the static
 * TopupModule.walletInfoModel$app_apptaxiRelease. It keeps only the activity provider and no
 * module instance, and each get() call takes the activity from the provider again without caching
 * the model.
 */
package com.ralvalix.pegasus.ui.wallet.topup;

import com.ralvalix.pegasus.data.network.response.WalletModel;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.jetbrains.annotations.Nullable;

public final class TopupModule_WalletInfoModel$app_apptaxiReleaseFactory implements Factory<WalletModel> {
    private final Provider<TopupActivity> activityProvider;

    public TopupModule_WalletInfoModel$app_apptaxiReleaseFactory(Provider<TopupActivity> provider) {
        this.activityProvider = provider;
    }

    @Override // javax.inject.Provider
    @Nullable
    public WalletModel get() {
        return walletInfoModel$app_apptaxiRelease(this.activityProvider.get());
    }

    public static TopupModule_WalletInfoModel$app_apptaxiReleaseFactory create(Provider<TopupActivity> provider) {
        return new TopupModule_WalletInfoModel$app_apptaxiReleaseFactory(provider);
    }

    /**
     * This static form returns exactly what the module method returns for an activity already in
     * hand, null included.
     */
    @Nullable
    public static WalletModel walletInfoModel$app_apptaxiRelease(TopupActivity topupActivity) {
        return TopupModule.walletInfoModel$app_apptaxiRelease(topupActivity);
    }
}
