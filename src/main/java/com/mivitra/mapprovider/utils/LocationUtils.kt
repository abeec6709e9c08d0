/*
 * Checks Android runtime permissions, either live through ContextCompat or from the arrays handed
 * to a permission-result callback.
 */
package com.mivitra.mapprovider.utils

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

object LocationUtils {
    @JvmStatic
    fun isNotGranted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED

    /** True when every one of [required] is among [permissions] and was granted. */
    @JvmStatic
    fun isPermissionGranted(permissions: Array<out String>, grantResults: IntArray, required: Array<String>): Boolean =
        required.all { permission ->
            val i = permissions.indexOf(permission)
            // A required permission that is missing from the array, or a results array too short
            // to reach it, counts as not granted.
            i >= 0 && grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED
        }
}
