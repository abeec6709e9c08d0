/*
 * Creates or edits a favourite place and closes with RESULT_OK once the presenter reports a save
 * or a removal. The BookingLocation from the intent is the state: save writes the trimmed address
 * into it and passes it to addPlace with the chosen type and name, and delete sends its id.
 * Failures arrive as string resource ids and are shown in tvPlaceMessage.
 */
package com.ralvalix.pegasus.ui.places.detail

import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import com.mivitra.mapprovider.model.BookingLocation
import com.mivitra.mapprovider.model.BookingLocation.TypeAddress
import com.ralvalix.pegasus.AppActivity2
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.util.addOnClick
import com.ralvalix.pegasus.util.bindLoading
import kotlinx.android.synthetic.main.place_detail_act.*

/** A favourite place: its name, type and address; save adds or edits it, delete removes it. */
class PlaceDetailActivity : AppActivity2<PlaceDetailViewModel>() {
    private lateinit var location: BookingLocation

    override fun getViewModel(): Class<PlaceDetailViewModel> = PlaceDetailViewModel::class.java
    override fun getDefaultLayout(): Int = R.layout.place_detail_act

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val presenter = getPresenter()!!
        // A missing or wrong-typed extra gives a fresh BookingLocation, treated as a new place.
        location = intent.getSerializableExtra(EXTRA_LOCATION) as? BookingLocation ?: BookingLocation()
        bindLoading(presenter, tvPlaceMessage)
        // Fields are filled only on first creation, so text restored after rotation is not
        // overwritten.
        if (savedInstanceState == null) {
            edtPlaceName.setText(intent.getStringExtra(EXTRA_NAME))
            edtPlaceAddress.setText(location.address)
            // The type extra is matched against the enum values; a missing or unknown type checks
            // Other.
            rgPlaceType.check(when (intent.getStringExtra(EXTRA_TYPE)) {
                TypeAddress.HOME.value -> R.id.rbPlaceHome
                TypeAddress.WORK.value -> R.id.rbPlaceWork
                else -> R.id.rbPlaceOther
            })
        }
        // An empty id marks an unsaved place, which has nothing to delete.
        btnPlaceDelete.visibility = if (location.id.isEmpty()) View.GONE else View.VISIBLE
        presenter.addPlaceSuccess.observe(this, Observer { done() })
        presenter.addPlaceFailure.observe(this, Observer { it?.let { id -> tvPlaceMessage.setText(id) } })
        presenter.removePlaceSuccess.observe(this, Observer { done() })
        presenter.removePlaceFailure.observe(this, Observer { it?.let { id -> tvPlaceMessage.setText(id) } })
        btnPlaceSave.addOnClick {
            val address = edtPlaceAddress.text.toString().trim()
            // Only the address is required; an empty name is sent as is.
            if (address.isEmpty()) {
                tvPlaceMessage.setText(R.string.uig_enter_address)
            } else {
                tvPlaceMessage.text = ""
                // Writes into the same location object that delete later reads its id from.
                location.address = address
                presenter.addPlace(location, type(), edtPlaceName.text.toString().trim())
            }
        }
        btnPlaceDelete.addOnClick { presenter.removePlace(location.id) }
    }

    // The reverse of the mapping in onCreate; with no radio checked it gives OTHER.
    private fun type(): TypeAddress = when (rgPlaceType.checkedRadioButtonId) {
        R.id.rbPlaceHome -> TypeAddress.HOME
        R.id.rbPlaceWork -> TypeAddress.WORK
        else -> TypeAddress.OTHER
    }

    private fun done() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    companion object {
        const val EXTRA_LOCATION = "location"
        const val EXTRA_NAME = "name"
        const val EXTRA_TYPE = "type"
    }
}
