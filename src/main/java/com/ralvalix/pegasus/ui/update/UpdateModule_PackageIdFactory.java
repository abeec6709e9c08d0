/*
 * Supplies a possibly null String package id through the static UpdateModule.packageId. It holds
 * only the activity provider and no module instance, and each get() call takes the activity from
 * the provider again.
 */
package com.ralvalix.pegasus.ui.update;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.jetbrains.annotations.Nullable;

public final class UpdateModule_PackageIdFactory implements Factory<String> {
    private final Provider<UpdateActivity> activityProvider;

    public UpdateModule_PackageIdFactory(Provider<UpdateActivity> provider) {
        this.activityProvider = provider;
    }

    @Override // javax.inject.Provider
    @Nullable
    public String get() {
        return packageId(this.activityProvider.get());
    }

    public static UpdateModule_PackageIdFactory create(Provider<UpdateActivity> provider) {
        return new UpdateModule_PackageIdFactory(provider);
    }

    /**
     * This is usable directly when the activity is already resolved.
     */
    @Nullable
    public static String packageId(UpdateActivity updateActivity) {
        return UpdateModule.packageId(updateActivity);
    }
}
