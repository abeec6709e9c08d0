package com.ralvalix.pegasus.ui.trip

import android.content.Intent
import com.ralvalix.pegasus.ui.profile.edit.ProfileEditActivity

/** Opens the profile edit screen, where the passenger gets the profile verified. */
class VerifyProfileCallback(private val fragment: NewBookFragment) : () -> Unit {
    override fun invoke() {
        fragment.activity?.let { it.startActivity(Intent(it, ProfileEditActivity::class.java)) }
    }
}
