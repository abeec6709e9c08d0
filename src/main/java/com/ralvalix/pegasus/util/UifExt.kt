/*
 * Small view and resource helpers: Java-callable wrappers for the view extensions, color and
 * drawable lookups, a URL classifier, a text watcher reporting only the final text, a transparent
 * dialog, a red toast and a card-type icon map.
 */
package com.ralvalix.pegasus.util

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.ralvalix.pegasus.R

fun gone(view: View) = view.gone()

fun visibility(view: View) = view.visibility()

fun addOnClick(view: View, action: () -> Unit) = view.addOnClick(action)

fun getColors(context: Context, resId: Int): Int = ContextCompat.getColor(context, resId)

fun getDrawables(context: Context, resId: Int): Drawable? = ContextCompat.getDrawable(context, resId)

/** 0 for an image link, 1 for an audio link, 2 for plain text. */
fun checkPhotoUrl(url: String): Int {
    // Anything not starting with "http" is text; https links pass this check too.
    if (!url.startsWith("http")) return 2
    val ext = url.substringBefore('?').substringAfterLast('.', "").toLowerCase()
    return when (ext) {
        "png", "jpg", "jpeg", "gif", "webp", "bmp" -> 0
        "m4a", "m4p", "mp4", "aac", "mp3", "3gp", "amr", "wav", "ogg" -> 1
        else -> 2
    }
}

/**
 * Only afterTextChanged reports, passing a null Editable as an empty string.
 */
fun EditText.addTextChange(action: (String) -> Unit) = addTextChangedListener(object : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) = action(s?.toString() ?: "")
})

fun Context.createDialog(): Dialog = Dialog(this).apply {
    window?.setBackgroundDrawableResource(android.R.color.transparent)
}

/** A red toast; [isLong] picks the long duration. */
fun Activity.showToastRed(resId: Int, isLong: Boolean) {
    val toast = Toast.makeText(this, resId, if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT)
    // On newer Android a text toast has no view, so the recoloring is skipped and the toast keeps
    // its default color.
    toast.view?.findViewById<TextView>(android.R.id.message)?.setTextColor(getColors(this, R.color.red_drop))
    toast.show()
}

/**
 * Compares in lower case, so "VISA" and "Visa" pick the same icon; unknown types get the default
 * icon.
 */
fun getCardImageFromCardType(cardType: String): Int = when (cardType.toLowerCase()) {
    "cash" -> R.drawable.ic_card_cash
    "paxwallet", "tngewallet" -> R.drawable.ic_card_wallet
    "directbilling", "prepaid", "fleetcard" -> R.drawable.ic_card_corporate
    "unionpay" -> R.drawable.ic_card_unionpay
    "visa" -> R.drawable.ic_card_visa
    "mastercard" -> R.drawable.ic_card_mastercard
    "amex", "american express" -> R.drawable.ic_card_amex
    else -> R.drawable.ic_card_default
}
