/*
 * Supplies a possibly null String package id to the injection graph. Each get() call takes the
 * current UpdateActivity from the provider and passes it, with the stored companion module, to the
 * companion's packageId method. This class caches nothing, so every call asks the provider and the
 * module again.
 */
package com.ralvalix.pegasus.ui.update;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.jetbrains.annotations.Nullable;

public final class UpdateModule_Companion_PackageIdFactory implements Factory<String> {
    private final UpdateModule.Companion module;
    private final Provider<UpdateActivity> activityProvider;

    public UpdateModule_Companion_PackageIdFactory(UpdateModule.Companion companion, Provider<UpdateActivity> provider) {
        this.module = companion;
        this.activityProvider = provider;
    }

    @Override // javax.inject.Provider
    @Nullable
    public String get() {
        return packageId(this.module, this.activityProvider.get());
    }

    public static UpdateModule_Companion_PackageIdFactory create(UpdateModule.Companion companion, Provider<UpdateActivity> provider) {
        return new UpdateModule_Companion_PackageIdFactory(companion, provider);
    }

    /**
     * The static form gives the same result from an activity already in hand, without building a
     * factory first.
     */
    @Nullable
    public static String packageId(UpdateModule.Companion companion, UpdateActivity updateActivity) {
        return companion.packageId(updateActivity);
    }
}
