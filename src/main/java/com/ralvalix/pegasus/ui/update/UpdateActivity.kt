/*
 * Shows a newer version's release notes and sends the passenger to its store page. The package id
 * and notes are injected from the intent by UpdateModule. A forced update hides the later button,
 * so the screen can only be left toward the store. Choosing later records the reminder in the
 * repository and goes on to Home.
 */
package com.ralvalix.pegasus.ui.update

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ArrayAdapter
import com.ralvalix.pegasus.AppActivity2
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.ui.home.HomeActivity
import com.ralvalix.pegasus.util.addOnClick
import com.ralvalix.pegasus.util.gone
import kotlinx.android.synthetic.main.update_act.*
import java.util.ArrayList
import javax.inject.Inject

/** Tells of a newer version: its release notes, the store page, or a reminder for later. */
class UpdateActivity : AppActivity2<UpdateViewModel>() {
    @Inject
    @JvmField
    var packageId: String? = null

    @Inject
    @JvmField
    var whatIsNew: ArrayList<String>? = null

    override fun getViewModel(): Class<UpdateViewModel> = UpdateViewModel::class.java
    override fun getDefaultLayout(): Int = R.layout.update_act

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lvWhatIsNew.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, whatIsNew.orEmpty())
        btnUpdate.addOnClick {
            // With no package id in the intent, the app's own package is used.
            val id = packageId ?: packageName
            try {
                // The market: URI is handled by whatever store app is installed. When none is, the
                // exception is caught and the tap does nothing more.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$id")))
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
            }
        }
        // A forced update, such as one opened by ForceUpdateWatcher, hides the later button.
        if (intent.getBooleanExtra(FORCE, false)) {
            btnLater.gone()
        }
        btnLater.addOnClick {
            // The reminder is stored before leaving, so the repository knows this update was put
            // off.
            getPresenter()!!.setAppUpdateReminded()
            startActivity(Intent(this, HomeActivity::class.java))
            finish()
        }
    }

    companion object {
        const val PACKAGE_ID = "packageId"
        const val WHAT_IS_NEW = "whatIsNew"
        const val FORCE = "force"

        /**
         * force defaults to false. The notes list goes in as a Serializable extra, which is how
         * UpdateModule reads it back.
         */
        fun getIntent(context: Context, packageId: String?, whatIsNew: ArrayList<String>?, force: Boolean = false): Intent =
                Intent(context, UpdateActivity::class.java)
                        .putExtra(PACKAGE_ID, packageId)
                        .putExtra(WHAT_IS_NEW, whatIsNew)
                        .putExtra(FORCE, force)
    }
}
