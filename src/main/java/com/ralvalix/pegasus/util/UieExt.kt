/*
 * Shows and dismisses one non-cancelable loading dialog per activity, stored as a tag on the
 * window's decor view so later calls can find it. Also builds a two-button confirm dialog.
 */
package com.ralvalix.pegasus.util

import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.ralvalix.pegasus.R

/** Shows a modal loading dialog, kept on the window until [closeProgress] or [closeMessage]. */
@JvmName("showProgressFor")
fun showProgress(activity: Activity) = activity.showProgress()

fun Activity.showProgress() {
    // Returns while finishing or when a dialog is already tagged, so repeated calls never stack
    // dialogs.
    if (isFinishing || window.decorView.getTag(R.id.progress_dialog) != null) return
    val content = LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(48, 48, 48, 48)
        addView(ProgressBar(context))
        addView(TextView(context).apply {
            setText(R.string.uie_loading)
            textSize = 16f
            setPadding(32, 0, 0, 0)
        })
    }
    val dialog = Dialog(this).apply {
        setContentView(content)
        // The back key cannot dismiss it; closeProgress has to.
        setCancelable(false)
        show()
    }
    window.decorView.setTag(R.id.progress_dialog, dialog)
}

fun Activity.closeMessage() = closeProgress()

fun Activity.closeProgress() {
    (window.decorView.getTag(R.id.progress_dialog) as? Dialog)?.dismiss()
    // Clearing the tag lets the next showProgress create a new dialog; with none shown this only
    // clears the tag.
    window.decorView.setTag(R.id.progress_dialog, null)
}

fun showMessageConfirm(activity: FragmentActivity, message: String, @StringRes negative: Int, @StringRes positive: Int,
                       negativeCb: () -> Unit, positiveCb: () -> Unit): AlertDialog =
        AlertDialog.Builder(activity)
                .setMessage(message)
                .setNegativeButton(negative) { _, _ -> negativeCb() }
                .setPositiveButton(positive) { _, _ -> positiveCb() }
                .show()
