/*
 * Supplies a possibly null list of what-is-new strings through the static UpdateModule.whatIsNew.
 * It holds only the activity provider and no module instance, and each get() call takes the
 * activity from the provider again.
 */
package com.ralvalix.pegasus.ui.update;

import dagger.internal.Factory;

import java.util.ArrayList;

import javax.inject.Provider;

import org.jetbrains.annotations.Nullable;

public final class UpdateModule_WhatIsNewFactory implements Factory<ArrayList<String>> {
    private final Provider<UpdateActivity> activityProvider;

    public UpdateModule_WhatIsNewFactory(Provider<UpdateActivity> provider) {
        this.activityProvider = provider;
    }

    @Override // javax.inject.Provider
    @Nullable
    public ArrayList<String> get() {
        return whatIsNew(this.activityProvider.get());
    }

    public static UpdateModule_WhatIsNewFactory create(Provider<UpdateActivity> provider) {
        return new UpdateModule_WhatIsNewFactory(provider);
    }

    /**
     * The returned list is passed on exactly as the module gives it.
     */
    @Nullable
    public static ArrayList<String> whatIsNew(UpdateActivity updateActivity) {
        return UpdateModule.whatIsNew(updateActivity);
    }
}
