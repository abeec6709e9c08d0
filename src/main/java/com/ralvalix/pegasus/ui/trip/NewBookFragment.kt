/*
 * The booking form on Home. It reads pickup and destination from two text fields and sends them to
 * the shared HomeViewModel. It then renders what comes back: nearby vehicle types, promo checks,
 * booking results and saved places. Trip state such as the requested vehicle type and the applied
 * promo lives in the singleton tripViewModel, so the options and place screens opened from here
 * share it. Progress is tied to the view model's loader and closed when the view goes.
 */
package com.ralvalix.pegasus.ui.trip

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.mivitra.mapprovider.model.BookingLocation
import com.ralvalix.pegasus.AppFragment2
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.data.model.Promo
import com.ralvalix.pegasus.data.network.response.FavouritePlacesResponse
import com.ralvalix.pegasus.ui.book.detail.MyBookDetailActivity
import com.ralvalix.pegasus.ui.home.HomeViewModel
import com.ralvalix.pegasus.ui.places.detail.PlaceDetailActivity
import com.ralvalix.pegasus.ui.trip.option.act.OptionActivity
import com.ralvalix.pegasus.util.addOnClick
import com.ralvalix.pegasus.util.closeProgress
import com.ralvalix.pegasus.util.showProgress
import kotlinx.android.synthetic.main.new_book_frag.*
import javax.inject.Inject

/** The new-booking form on Home: pickup, destination, vehicles near, promo, trip options, saving a place, the saved places and the Book button. */
class NewBookFragment @Inject constructor() : AppFragment2<HomeViewModel>() {
    /**
     * Read by choosePromo. While it is null or empty, a tap on the promo button asks for the list
     * instead of showing a dialog.
     */
    var listPromo: List<Promo>? = null
    /**
     * While true, the next promo answer does not overwrite tvPromo unless a promo is applied.
     * Every promo answer resets it to false.
     */
    var callPromoAuto = false

    override fun getDefaultLayout(): Int = R.layout.new_book_frag

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val presenter = presenter!!
        // The promo-list observer is given the fragment itself, so it can work on this form.
        presenter.listPromoObservable.observe(viewLifecycleOwner, NewBookPromoObserver(this))
        presenter.tripViewModel.vehicleDriverNear.observe(viewLifecycleOwner, Observer { near ->
            val types = near?.vehicleTypes.orEmpty().mapNotNull { it.vehicleType }
            // The first nearby type becomes the requested type, or null when none are near. For
            // types Sedan and Van, Sedan is requested and both are listed as "Sedan, Van".
            presenter.tripViewModel.vehicleTypeRequest = types.firstOrNull()
            tvVehicleNear.text = if (types.isEmpty()) getString(R.string.uie_no_vehicle_near)
            else getString(R.string.uie_vehicles_near, types.joinToString(", "))
        })
        presenter.promoObservable.observe(viewLifecycleOwner, Observer { response ->
            val promo = presenter.tripViewModel.promo
            // An applied promo in tripViewModel takes priority. Otherwise the response's message
            // code is shown with its value, or with an empty string.
            if (promo != null) {
                tvPromo.text = getString(R.string.uie_promo_applied, promo.promotionCode, promo.allValue)
            } else if (!callPromoAuto) {
                tvPromo.text = getString(response.messageCode, response.response?.allValue ?: "")
            }
            callPromoAuto = false
        })
        presenter.loader.observe(viewLifecycleOwner, Observer { if (it == true) activity?.showProgress() else activity?.closeProgress() })
        presenter.bookObservable.observe(viewLifecycleOwner, Observer { bookId ->
            if (bookId != null) {
                edtDestination.setText("")
                tvPromo.text = ""
                startActivity(Intent(requireContext(), MyBookDetailActivity::class.java).putExtra("bookId", bookId))
            } else {
                tvPromo.text = getString(R.string.uie_book_failed, presenter.bookFailed)
            }
        })
        presenter.tripViewModel.destinationPlace.observe(viewLifecycleOwner, Observer { tvPromo.setText(R.string.uie_places_updated) })
        presenter.placesObservable.observe(viewLifecycleOwner, Observer { choosePlace(it) })
        // Nearby drivers are reloaded when the pickup field loses focus, but only if it holds an
        // address.
        edtPickup.setOnFocusChangeListener { _, hasFocus -> if (!hasFocus) pickup()?.let { presenter.loadDriver(it) } }
        btnPromo.addOnClick { choosePromo() }
        btnOptions.addOnClick { startActivity(Intent(requireContext(), OptionActivity::class.java)) }
        btnSavePlace.addOnClick {
            // Saves the destination if one is typed, otherwise the pickup. When both are empty the
            // extra is null.
            startActivity(Intent(requireContext(), PlaceDetailActivity::class.java).putExtra(PlaceDetailActivity.EXTRA_LOCATION, destination() ?: pickup()))
        }
        btnPlaces.addOnClick { presenter.getPlaces() }
        // A pickup is required and marked with a field error when missing. The destination may be
        // null.
        btnBook.addOnClick {
            val pickup = pickup()
            if (pickup == null) {
                edtPickup.error = getString(R.string.uie_enter_pickup)
                return@addOnClick
            }
            presenter.makeBook(pickup, destination())
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshes nearby drivers on each return to the form, since the pickup may be unchanged
        // but drivers move.
        pickup()?.let { presenter?.loadDriver(it) }
    }

    private fun pickup(): BookingLocation? {
        val address = edtPickup.text.toString().trim()
        if (address.isEmpty()) return null
        // Marked as the starting point. It gets a geo position only when a last known location
        // exists.
        return BookingLocation().apply {
            this.address = address
            setFrom(true)
            lastLocation()?.let { geo = it }
        }
    }

    /**
     * Built from the typed address alone, with no geo position.
     */
    private fun destination(): BookingLocation? = edtDestination.text.toString().trim().takeIf { it.isNotEmpty() }?.let {
        BookingLocation().apply { address = it }
    }

    /**
     * The lint warning is suppressed because the permission is checked just below before any
     * location call.
     */
    @SuppressLint("MissingPermission")
    private fun lastLocation(): DoubleArray? {
        val context = context ?: return null
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null
        }
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Takes the newest last-known fix across all enabled providers, judged by its time.
        val location = manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        // The order is longitude first, then latitude.
        return location?.let { doubleArrayOf(it.longitude, it.latitude) }
    }

    private fun choosePromo() {
        val promos = listPromo.orEmpty()
        // An empty list shows a notice and starts a new list request. The passenger has to tap
        // again once the list arrives.
        if (promos.isEmpty()) {
            tvPromo.text = getString(R.string.uie_no_promo)
            presenter?.getListPromo()
            return
        }
        AlertDialog.Builder(requireContext())
                .setTitle(R.string.uie_choose_promo)
                .setItems(promos.map { getString(R.string.uie_promo_item, it.promotionCode, it.allValue) }.toTypedArray()) { _, which ->
                    checkPromo(promos[which])
                }
                .show()
    }

    /**
     * Shows each saved place by name and address. Picking one opens its detail with the place, its
     * name and its type.
     */
    private fun choosePlace(places: List<FavouritePlacesResponse.Place>) {
        if (places.isEmpty()) {
            tvPromo.text = getString(R.string.uie_no_place)
            return
        }
        AlertDialog.Builder(requireContext())
                .setTitle(R.string.uie_choose_place)
                .setItems(places.map { getString(R.string.uie_place_item, it.name.orEmpty(), it.address) }.toTypedArray()) { _, which ->
                    val place = places[which]
                    startActivity(Intent(requireContext(), PlaceDetailActivity::class.java).putExtra(PlaceDetailActivity.EXTRA_LOCATION, place)
                            .putExtra(PlaceDetailActivity.EXTRA_NAME, place.name).putExtra(PlaceDetailActivity.EXTRA_TYPE, place.type))
                }
                .show()
    }

    /**
     * Public so that code holding this fragment can check a promo without reaching the view model.
     */
    fun checkPromo(promo: Promo) {
        presenter?.checkPromo(promo)
    }

    override fun onDestroyView() {
        // Closes progress the loader may have opened before the view is torn down.
        activity?.closeProgress()
        super.onDestroyView()
    }
}
