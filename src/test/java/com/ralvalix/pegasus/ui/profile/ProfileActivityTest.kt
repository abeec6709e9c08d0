/*
 * Tests the profile screens against the Stand stub. The first test covers a corporate traveller
 * link, the default tip, switching the fleet provider and logging out. The second test edits the
 * name, email and IC photo: the photo goes through a content picker and the crop screen, is
 * uploaded, and the new name must reach the home screen header. The third test calls the edit
 * presenter directly, so each combination of failed photo upload and failed save shows its own
 * message. user() reads the user's stored info record from the stub.
 */
package com.ralvalix.pegasus.ui.profile

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.Stand
import com.ralvalix.pegasus.open
import com.ralvalix.pegasus.signIn
import com.ralvalix.pegasus.started
import com.ralvalix.pegasus.ui.home.HomeActivity
import com.ralvalix.pegasus.ui.profile.edit.ProfileEditActivity
import com.ralvalix.pegasus.ui.sign.SignInActivity
import com.ralvalix.pegasus.util.CropActivity
import com.ralvalix.pegasus.waitFor
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ProfileActivityTest {
    private fun user(userId: String) = Stand.state().getJSONObject("users").getJSONObject(userId).getJSONObject("info")

    @Test
    fun defaultTipProviderSwitchAndLogOut() {
        val repo = signIn()
        val userId = repo.userInfo!!.userId!!
        // Posts fleet info for "tcfleet" straight to the stub, which puts a second provider in the
        // list for the later switch.
        OkHttpClient().newCall(Request.Builder().url(Stand.url + "/api/fleet/info")
                .post(RequestBody.create(MediaType.parse("application/json"), "{\"fleetId\":\"tcfleet\"}")).build()).execute().close()
        runBlocking { repo.registerTraveler(hashMapOf("companyId" to "C9", "corpId" to "E7", "name" to "Acme")) }
        val first = open(ProfileActivity::class.java).get()
        // The registered corporate name must appear on the first screen.
        waitFor(what = "traveller") { first.findViewById<TextView>(R.id.tvProfileCorporate).text.contains("Acme") }
        runBlocking { repo.removeCorporateInfo(hashMapOf()) }
        // A second screen is opened after the corporate info is removed, and on it the corporate
        // line must be gone.
        val activity = open(ProfileActivity::class.java).get()
        val message = activity.findViewById<TextView>(R.id.tvProfileMessage)
        // APPTAXI is the fleet shown before any switch.
        assertEquals("APPTAXI", activity.findViewById<TextView>(R.id.tvProfileFleet).text.toString())
        waitFor(what = "traveller removed") { activity.findViewById<View>(R.id.tvProfileCorporate).visibility == View.GONE }
        activity.findViewById<EditText>(R.id.edtProfileTip).setText("15")
        activity.findViewById<Button>(R.id.btnProfileTip).performClick()
        waitFor(what = "tip saved") { message.text == activity.getString(R.string.uig_tip_saved) }
        // The tip must be saved both in the repository and in the stub's "tips" field.
        assertEquals(15, repo.tip)
        assertEquals(15, user(userId).getInt("tips"))
        val providers = activity.findViewById<LinearLayout>(R.id.llProfileProviders)
        // At least two provider buttons are needed so TCFLEET can be chosen.
        waitFor(what = "providers") { providers.childCount >= 2 }
        (0 until providers.childCount).map { providers.getChildAt(it) as Button }.first { it.text == "TCFLEET" }.performClick()
        waitFor(what = "switched") { message.text == activity.getString(R.string.uig_switch_done) }
        assertEquals("TCFLEET", activity.findViewById<TextView>(R.id.tvProfileFleet).text.toString())
        assertEquals("tcfleet", user(userId).getString("fleetId"))
        // Logging out must start SignInActivity and clear the repository's userInfo.
        activity.findViewById<Button>(R.id.btnProfileLogout).performClick()
        started(SignInActivity::class.java)
        assertNull(repo.userInfo)
    }

    @Test
    fun editNameEmailAndIcPhotoReachesHomeHeader() {
        val repo = signIn()
        val activity = open(ProfileEditActivity::class.java).get()
        activity.findViewById<EditText>(R.id.edtEditFirstName).setText("Tia")
        activity.findViewById<EditText>(R.id.edtEditLastName).setText("Chen")
        activity.findViewById<EditText>(R.id.edtEditEmail).setText("tia@example.com")
        activity.findViewById<Button>(R.id.btnEditIcPhoto).performClick()
        // The IC photo button must start an ACTION_GET_CONTENT picker.
        val pick = started { it.action == Intent.ACTION_GET_CONTENT }
        val png = File.createTempFile("icphoto", ".png").apply {
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // The picked PNG must lead the screen to start CropActivity.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        val crop = started(CropActivity::class.java)
        // The crop result passes the image path in a "file" extra.
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, Intent().putExtra("file", png.path))
        activity.findViewById<Button>(R.id.btnEditSave).performClick()
        waitFor(what = "saved") { activity.isFinishing }
        val info = user(repo.userInfo!!.userId!!)
        assertEquals("Tia", info.getString("firstName"))
        assertEquals("tia@example.com", info.getString("email"))
        // The stored IC image must be an uploaded path containing "/uploads/".
        assertTrue(info.getString("nationalIcImg").contains("/uploads/"))
        val home = open(HomeActivity::class.java).get()
        val name = home.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<TextView>(R.id.tvName)
        // The home screen's navigation header must show the first and last names joined by a
        // space.
        waitFor(what = "header") { name.text.toString() == "Tia Chen" }
    }

    @Test
    fun failedPhotoUploadOrProfileSaveShowsWhichFailed() {
        signIn()
        val activity = open(ProfileEditActivity::class.java).get()
        val presenter = activity.getPresenter()!!
        val message = activity.findViewById<TextView>(R.id.tvEditMessage)
        // A path that does not exist makes the photo upload fail.
        val missing = File("/nonexistent/ic.png")
        // Each call posts a profile change and waits for its message, then clears the text so the
        // next wait cannot match a leftover message.
        fun result(file: File?, email: String, shown: Int) {
            presenter.processUpdateProfile(file, JSONObject().put("firstName", "Tia").put("email", email), false)
            waitFor(what = "result $shown") { message.text == activity.getString(shown) }
            message.text = ""
        }
        // A failed upload with a valid email reports only the photo, both failing report both, and
        // a bad email without a photo reports only the save.
        result(missing, "tia@example.com", R.string.uig_profile_photo_failed)
        result(missing, "not-an-email", R.string.uig_profile_photo_and_save_failed)
        result(null, "not-an-email", R.string.uig_profile_save_failed)
        // None of these failures may close the edit screen.
        assertTrue(!activity.isFinishing)
    }
}
