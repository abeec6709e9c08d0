/*
 * Supplies a possibly null WalletModel for the top-up screen. Each get() call takes the current
 * TopupActivity from the provider and hands it, with the stored companion module, to
 * walletInfoModel$app_apptaxiRelease on that companion. This class caches nothing, so every call
 * goes to the provider and the module again.
 */
package com.ralvalix.pegasus.ui.wallet.topup;

import com.ralvalix.pegasus.data.network.response.WalletModel;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.jetbrains.annotations.Nullable;

public final class TopupModule_Companion_WalletInfoModel$app_apptaxiReleaseFactory implements Factory<WalletModel> {
    private final TopupModule.Companion module;
    private final Provider<TopupActivity> activityProvider;

    public TopupModule_Companion_WalletInfoModel$app_apptaxiReleaseFactory(TopupModule.Companion companion, Provider<TopupActivity> provider) {
        this.module = companion;
        this.activityProvider = provider;
    }

    @Override // javax.inject.Provider
    @Nullable
    public WalletModel get() {
        // Because the activity is fetched on each call, the provider must be able to supply one
        // whenever the model is requested.
        return walletInfoModel$app_apptaxiRelease(this.module, this.activityProvider.get());
    }

    public static TopupModule_Companion_WalletInfoModel$app_apptaxiReleaseFactory create(TopupModule.Companion companion, Provider<TopupActivity> provider) {
        return new TopupModule_Companion_WalletInfoModel$app_apptaxiReleaseFactory(companion, provider);
    }

    /**
     * This static form lets callers that already hold both objects skip the factory.
     */
    @Nullable
    public static WalletModel walletInfoModel$app_apptaxiRelease(TopupModule.Companion companion, TopupActivity topupActivity) {
        return companion.walletInfoModel$app_apptaxiRelease(topupActivity);
    }
}
