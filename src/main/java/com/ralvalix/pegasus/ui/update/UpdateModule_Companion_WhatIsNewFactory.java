/*
 * Supplies a possibly null list of what-is-new strings to the injection graph. Each get() call
 * takes the current UpdateActivity from the provider and passes it, with the stored companion
 * module, to the companion's whatIsNew method. This class keeps no copy of the list, so every call
 * asks the provider and the module again.
 */
package com.ralvalix.pegasus.ui.update;

import dagger.internal.Factory;

import java.util.ArrayList;

import javax.inject.Provider;

import org.jetbrains.annotations.Nullable;

public final class UpdateModule_Companion_WhatIsNewFactory implements Factory<ArrayList<String>> {
    private final UpdateModule.Companion module;
    private final Provider<UpdateActivity> activityProvider;

    public UpdateModule_Companion_WhatIsNewFactory(UpdateModule.Companion companion, Provider<UpdateActivity> provider) {
        this.module = companion;
        this.activityProvider = provider;
    }

    @Override // javax.inject.Provider
    @Nullable
    public ArrayList<String> get() {
        return whatIsNew(this.module, this.activityProvider.get());
    }

    public static UpdateModule_Companion_WhatIsNewFactory create(UpdateModule.Companion companion, Provider<UpdateActivity> provider) {
        return new UpdateModule_Companion_WhatIsNewFactory(companion, provider);
    }

    /**
     * This static form returns exactly what companion.whatIsNew returns, null included, for an
     * activity already in hand.
     */
    @Nullable
    public static ArrayList<String> whatIsNew(UpdateModule.Companion companion, UpdateActivity updateActivity) {
        return companion.whatIsNew(updateActivity);
    }
}
