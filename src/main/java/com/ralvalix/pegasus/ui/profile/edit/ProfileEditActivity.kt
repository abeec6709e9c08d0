/*
 * Edits the profile fields the fleet requires, plus an optional IC photo, and sends them through
 * processUpdateProfile. The same presenter flags decide which fields show and which ones save()
 * checks, so a hidden field is never validated. The photo takes two steps: picking an image starts
 * CropActivity, and the cropped file path it returns is kept in icFile for the upload. The code
 * emitted by updateProfileObservable decides between closing the screen and showing an error.
 */
package com.ralvalix.pegasus.ui.profile.edit

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.widget.Toast
import androidx.lifecycle.Observer
import com.ralvalix.pegasus.AppActivity2
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.ui.home.HomeActivity
import com.ralvalix.pegasus.ui.referral.ReferralActivity
import com.ralvalix.pegasus.util.CropActivity
import com.ralvalix.pegasus.util.ICValidator
import com.ralvalix.pegasus.util.addOnClick
import com.ralvalix.pegasus.util.bindLoading
import kotlinx.android.synthetic.main.profile_edit_act.*
import org.json.JSONObject
import java.io.File

/** Edits the profile with the fields the fleet asks for, and an IC photo where allowed. */
class ProfileEditActivity : AppActivity2<ProfileEditViewModel>() {
    /**
     * Null until a crop returns; save passes it through, null or not.
     */
    private var icFile: File? = null

    override fun getViewModel(): Class<ProfileEditViewModel> = ProfileEditViewModel::class.java
    override fun getDefaultLayout(): Int = R.layout.profile_edit_act

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val presenter = getPresenter()!!
        bindLoading(presenter, tvEditMessage)
        val user = presenter.getUserInfo()
        // Text fields are filled only on first creation, so edits restored after rotation survive.
        if (savedInstanceState == null) {
            edtEditFirstName.setText(user.firstName)
            edtEditLastName.setText(user.lastName)
            edtEditEmail.setText(user.email)
        }
        edtEditEmail.setHint(if (presenter.isOptionalEmail()) R.string.uig_email_optional else R.string.uig_email)
        rgEditGender.visibility = if (presenter.getRequireGender()) View.VISIBLE else View.GONE
        edtEditIc.visibility = if (presenter.getRequireIC()) View.VISIBLE else View.GONE
        llEditIcPhoto.visibility = if (presenter.getAllowICImage()) View.VISIBLE else View.GONE
        btnEditReferral.visibility = if (presenter.isReferralActive()) View.VISIBLE else View.GONE
        presenter.updateProfileObservable.observe(this, Observer { code ->
            if (code == 1) {
                Toast.makeText(this, R.string.uig_profile_saved, Toast.LENGTH_SHORT).show()
                // When no activity sits below this one in the task, home is started first, so
                // finishing does not leave the task empty.
                if (isTaskRoot) startActivity(Intent(this, HomeActivity::class.java))
                finish()
            } else {
                tvEditMessage.setText(when (code) {
                    2 -> R.string.uig_profile_photo_failed
                    3 -> R.string.uig_profile_photo_and_save_failed
                    else -> R.string.uig_profile_save_failed
                })
            }
        })
        btnEditIcPhoto.addOnClick {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICK)
        }
        btnEditReferral.addOnClick { startActivity(Intent(this, ReferralActivity::class.java)) }
        btnEditSave.addOnClick { save() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or empty results are ignored for both requests.
        if (resultCode != Activity.RESULT_OK || data == null) return
        if (requestCode == REQUEST_PICK) {
            // The picked image's uri goes straight to the crop screen.
            data.data?.let { startActivityForResult(CropActivity.callingIntent(this, it), REQUEST_CROP) }
        } else if (requestCode == REQUEST_CROP) {
            // The crop screen returns a file path under "file", which is kept for upload and
            // decoded for the preview.
            data.getStringExtra("file")?.let {
                icFile = File(it)
                imvEditIc.setImageBitmap(BitmapFactory.decodeFile(it))
            }
        }
    }

    private fun save() {
        val presenter = getPresenter()!!
        val firstName = edtEditFirstName.text.toString().trim()
        val email = edtEditEmail.text.toString().trim()
        val ic = edtEditIc.text.toString().trim()
        // The first failing check wins, so an empty first name is reported even when the email is
        // also invalid.
        val error = when {
            firstName.isEmpty() -> R.string.uig_enter_name
            // An empty email passes only when email is optional; a non-empty one must still match
            // the address pattern below.
            email.isEmpty() && !presenter.isOptionalEmail() -> R.string.uig_enter_email
            email.isNotEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email).matches() -> R.string.uig_email_invalid
            presenter.getRequireGender() && rgEditGender.checkedRadioButtonId == View.NO_ID -> R.string.uig_choose_gender
            presenter.getRequireIC() && !ICValidator.validate(ic) -> R.string.uig_ic_invalid
            // A photo is demanded only when none was cropped now and the account has none on
            // record.
            presenter.getRequireICImage() && icFile == null && presenter.getUserInfo().nationalIcImg.isNullOrEmpty() ->
                R.string.uig_ic_photo_required
            else -> null
        }
        if (error != null) {
            tvEditMessage.setText(error)
            return
        }
        tvEditMessage.text = ""
        val queries = JSONObject()
        queries.put("firstName", firstName)
        queries.put("lastName", edtEditLastName.text.toString().trim())
        queries.put("email", email)
        // The current default tip is sent back with the profile.
        queries.put("tips", presenter.getTipDefault())
        // Validation ensures a gender is checked, so any choice other than male is sent as 1.
        if (presenter.getRequireGender()) queries.put("gender", if (rbEditMale.isChecked) 0 else 1)
        if (presenter.getRequireIC()) queries.put("nationalIcNo", ic)
        presenter.processUpdateProfile(icFile, queries, presenter.getRequireIC())
    }

    companion object {
        private const val REQUEST_PICK = 1
        private const val REQUEST_CROP = 2
    }
}
