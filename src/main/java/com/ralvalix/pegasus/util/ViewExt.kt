/*
 * Extension helpers for view visibility, click handling without the view argument, and replacing
 * the fragment in a container.
 */
package com.ralvalix.pegasus.util

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

fun View.gone() {
    visibility = View.GONE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

fun View.visibility() {
    visibility = View.VISIBLE
}

fun View.addOnClick(action: () -> Unit) = setOnClickListener { action() }

fun AppCompatActivity.replaceFragmentInActivity(fragment: Fragment, frameId: Int) {
    // commit() applies later and throws if the activity state is already saved.
    supportFragmentManager.beginTransaction().replace(frameId, fragment).commit()
}
