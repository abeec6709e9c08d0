/*
 * Reads the package id and release notes out of the UpdateActivity intent so that Dagger can
 * inject them into its fields.
 */
package com.ralvalix.pegasus.ui.update

import dagger.Module
import dagger.Provides
import java.util.ArrayList

/** Provides the store package and the release notes UpdateActivity was opened with. */
@Module
abstract class UpdateModule {

    @Module
    companion object {
        @Provides
        @JvmStatic
        fun packageId(activity: UpdateActivity): String? = activity.intent.getStringExtra(UpdateActivity.PACKAGE_ID)

        /**
         * The safe cast gives null when the extra is missing or is not a list, so an empty notes
         * list is shown.
         */
        @Provides
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun whatIsNew(activity: UpdateActivity): ArrayList<String>? =
                activity.intent.getSerializableExtra(UpdateActivity.WHAT_IS_NEW) as? ArrayList<String>
    }
}
