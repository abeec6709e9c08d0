/*
 * Shows one booking read from the store and drives every action on it: destination, extra stop,
 * note, tip, cancelling, tracking, route, driver info, call, chat, tracking link, SOS and location
 * sharing. Buttons call the view model; its observables come back through observe(), which shows a
 * dialog or message and often calls bind() to redraw from the store. Otto bus events refresh the
 * booking or the driver's position, and an update status of -1 closes the screen. trackedDriver
 * ties together the track button, location events and the unsubscribe in onDestroy.
 */
package com.ralvalix.pegasus.ui.book.detail

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import com.google.android.gms.maps.model.LatLng
import com.mivitra.lib.library.util.NumberUtils
import com.mivitra.mapprovider.database.LocationDB
import com.ralvalix.pegasus.AppActivity2
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.data.model.UpdateBookModel
import com.ralvalix.pegasus.data.model.book.Book
import com.ralvalix.pegasus.data.source.remote.ServiceUtils
import com.ralvalix.pegasus.ui.messages.MessagesActivity
import com.ralvalix.pegasus.ui.trip.event.UpdateBookEvent
import com.ralvalix.pegasus.ui.trip.event.UpdateLocationEvent
import com.ralvalix.pegasus.util.addOnClick
import com.ralvalix.pegasus.util.bindLoading
import com.ralvalix.pegasus.util.closeProgress
import com.ralvalix.pegasus.util.gone
import com.ralvalix.pegasus.util.visibility
import com.squareup.otto.Subscribe
import kotlinx.android.synthetic.main.my_book_detail_act.*

/** One booking of extra "bookId", read from the store, with every change and help it offers. */
class MyBookDetailActivity : AppActivity2<MyBookDetailViewModel>() {
    // Set once from the intent. Every view model call and the bus filters use it.
    private var bookId = ""
    // Snapshot from the last bind(). Its driver coordinates are also overwritten by location
    // events.
    private var book: Book? = null
    // Non-null only after the track button is used. It is then the only user whose location events
    // are shown and who is unsubscribed on destroy.
    private var trackedDriver: String? = null

    override fun getViewModel(): Class<MyBookDetailViewModel> = MyBookDetailViewModel::class.java

    override fun getDefaultLayout(): Int = R.layout.my_book_detail_act

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // finish() returns Unit, so a missing extra ends onCreate here, after super.onCreate has
        // already run.
        bookId = intent.getStringExtra("bookId") ?: return finish()
        title = getString(R.string.uif_booking_title, bookId)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val presenter = getPresenter()!!
        bindLoading(presenter, tvError)
        observe(presenter)
        // If the booking is no longer stored, bind() has already called finish() and no click
        // listeners are set.
        if (!bind()) return
        btnChangeDestination.addOnClick { presenter.editDestination(bookId) }
        btnExtraStop.addOnClick { presenter.editExtraDestination(bookId) }
        btnEditNote.addOnClick { presenter.editNote(bookId) }
        btnTip.addOnClick { editTip() }
        btnCancelBook.addOnClick { presenter.getCancelAmount(presenter.fleetId, bookId) }
        btnTrack.addOnClick {
            // Nothing happens while the booking has no driver. Otherwise the driver is subscribed
            // and its current position requested; later positions arrive as bus events filtered by
            // trackedDriver.
            book?.driverUserId?.let {
                presenter.callSubscribe(it)
                trackedDriver = it
                presenter.getTrackDriver(it)
            }
        }
        btnRoute.addOnClick { showRoute() }
        btnDriverInfo.addOnClick { presenter.getDriverInfo(book?.driverUserId) }
        btnCall.addOnClick { presenter.onCallClick() }
        btnChat.addOnClick { presenter.onChatClick() }
        btnShareLink.addOnClick { presenter.getLinkTrack() }
        btnSos.addOnClick { sos() }
        // The listener set here is replaced each time the hide observer resets the switch.
        swShareLocation.setOnCheckedChangeListener { _, checked -> shareLocation(checked) }
    }

    /** Shows the stored booking; false (and the screen closes) when it is gone. */
    private fun bind(): Boolean {
        val presenter = getPresenter()!!
        val book = presenter.getBook(bookId) ?: run {
            finish()
            return false
        }
        this.book = book
        // A status past the end of the names array shows its number instead: status 12 with ten
        // names shows "12".
        tvStatus.text = getString(R.string.uif_status,
                resources.getStringArray(R.array.uif_status_names).getOrElse(book.status) { book.status.toString() })
        show(tvPickup, book.pickup?.address, R.string.uif_pickup)
        show(tvDestination, book.destination?.address, R.string.uif_destination)
        show(tvExtraStop, book.extraDestinations?.firstOrNull()?.address, R.string.uif_extra_stop)
        // With neither a first nor a last name the joined text is empty, and show() hides the
        // line.
        show(tvDriver, listOfNotNull(book.driverFirstName, book.driverLastName).joinToString(" "), R.string.uif_driver)
        // Empty parts are dropped, so a plate alone shows without the separator.
        show(tvVehicle, listOf(book.vehicleModeAndMake, book.plateNumber ?: "").filter { it.isNotEmpty() }
                .joinToString(" • "), R.string.uif_vehicle)
        // The fare is null, and its line hidden, when hideFare() holds or there is no ETA.
        show(tvFare, book.bookETA?.takeUnless { hideFare() }?.let { NumberUtils.roundNumber(it.currencyISO, it.etaFare) },
                R.string.uif_fare)
        show(tvNote, book.note, R.string.uif_note)
        // tip.toString() is never empty, so with tips active the line always shows, even for 0.
        if (presenter.isTipActive) show(tvTip, book.tip.toString(), R.string.uif_tip) else tvTip.gone()
        if (presenter.isSOSTurnOn) btnSos.visibility() else btnSos.gone()
        val hasDriver = !book.driverUserId.isNullOrEmpty()
        // These four buttons show only when a driver user id is set. Location sharing is switched
        // the same way through the view model.
        listOf(btnTrack, btnDriverInfo, btnCall, btnChat).forEach { if (hasDriver) it.visibility() else it.gone() }
        presenter.hideButtonShareLocation(!hasDriver)
        return true
    }

    // Hides the view for null or empty values; otherwise formats the value into the given string
    // resource.
    private fun show(view: TextView, value: String?, format: Int) {
        if (value.isNullOrEmpty()) {
            view.gone()
        } else {
            view.visibility()
            view.text = getString(format, value)
        }
    }

    // True only when hideFareCorpoBooking is on and the booking's travelerType is 1.
    private fun hideFare(): Boolean = getPresenter()!!.hideFareCorpoBooking && book?.travelerType == 1

    private fun observe(presenter: MyBookDetailViewModel) {
        // Cancel only closes the loading the change opened; OK confirms the change for this
        // booking.
        presenter.changeDesObservable.observe(this, Observer { message ->
            AlertDialog.Builder(this)
                    .setMessage(message)
                    .setNegativeButton(android.R.string.cancel) { _, _ -> presenter.closeLoading() }
                    .setPositiveButton(android.R.string.ok) { _, _ -> presenter.confirmChangeDes(bookId) }
                    .show()
        })
        // Shared by destination and extra-stop updates. Null means failure; otherwise the first
        // false flag, in the order checked, picks the message. The booking is redrawn either way.
        val onUpdate = Observer<UpdateBookModel?> { model ->
            presenter.closeLoading()
            tvInfo.setText(when {
                model == null -> R.string.uif_failed
                !model.isLimitPOB -> R.string.uif_limit_pob
                !model.isValidDOCountry -> R.string.uif_invalid_do_country
                !model.isValidDiffPUCountry -> R.string.uif_invalid_pu_country
                else -> R.string.uif_updated
            })
            bind()
        }
        presenter.updateDesObservable.observe(this, onUpdate)
        presenter.updateExDesObservable.observe(this, onUpdate)
        // A value of 1 shows uif_same_pickup; any other value shows uif_same_stop.
        val onInvalid = Observer<Int> { tvInfo.setText(if (it == 1) R.string.uif_same_pickup else R.string.uif_same_stop) }
        presenter.validDesObserver.observe(this, onInvalid)
        presenter.validExtraObserver.observe(this, onInvalid)
        presenter.listenEditDestinationObservable.observe(this, Observer { pickPlace(false) })
        presenter.listenEditExtraDestinationObservable.observe(this, Observer { pickPlace(true) })
        presenter.listenEditNoteObservable.observe(this, Observer { editNote() })
        // A null result counts as failure for note, tip and location updates alike.
        presenter.updateNoteObservable.observe(this, Observer { updated(it != null) })
        presenter.updateTipObserve.observe(this, Observer { updated(it != null) })
        presenter.updateLocationObservable.observe(this, Observer { updated(it != null) })
        // A null amount ends here with a failure message and no dialog.
        presenter.cancelAmountObservable.observe(this, Observer { amount ->
            if (amount == null) {
                tvInfo.setText(R.string.uif_failed)
                return@Observer
            }
            // The currency falls back to the booking's when the amount has none. OK sends the
            // cancel over the socket and only reports it as sent; the screen closes later only if
            // onUpdateBook receives status -1.
            AlertDialog.Builder(this)
                    .setMessage(getString(R.string.uif_cancel_fee,
                            NumberUtils.roundNumber(amount.currencyISO ?: book?.currencyISO, amount.amount)))
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        presenter.repository.cancelBook(ServiceUtils.getJSONCancelJob(presenter.fleetId, bookId))
                        tvInfo.setText(R.string.uif_cancel_sent)
                    }
                    .show()
        })
        presenter.trackDriverObservable.observe(this, Observer { it?.let { event -> showDriverAt(event) } })
        presenter.directionObservable.observe(this, Observer {
            // Distance is divided by 1000.0 and duration by 60 before formatting: a distance of
            // 12500 shows as 12.5.
            it?.let { route -> tvInfo.text = getString(R.string.uif_route_info, route.distance / 1000.0, route.duration / 60) }
        })
        // Joins name, phone and a rating above 0 with " · ". A rating of 0 is left out.
        presenter.driverInfoObserver.observe(this, Observer { info ->
            if (info == null) tvInfo.setText(R.string.uif_failed)
            else tvInfo.text = listOfNotNull(info.name, info.phone, info.rating.takeIf { it > 0 }?.toString()).joinToString(" · ")
        })
        presenter.linkTrackObservable.observe(this, Observer { link ->
            link?.response?.let {
                // The bookId is appended directly after the returned text, with no separator, and
                // offered through the share chooser.
                startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, it + bookId), getString(R.string.uif_share_link)))
            }
        })
        presenter.contactsSuccess.observe(this, Observer { contacts ->
            if (!contacts.isNullOrEmpty()) {
                presenter.sendSms(bookId)
                Toast.makeText(this, getString(R.string.uif_sos_sent, contacts.size), Toast.LENGTH_SHORT).show()
            }
        })
        presenter.listenCallClickObservable.observe(this, Observer {
            // ACTION_DIAL opens the dialer with the number filled in. Without a driver phone
            // nothing happens.
            book?.driverPhone?.let { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$it"))) }
        })
        presenter.listenChatClickObservable.observe(this, Observer {
            startActivityForResult(Intent(this, MessagesActivity::class.java).putExtra("bookId", bookId), REQUEST_CHAT)
        })
        presenter.listenHideButtonObservable.observe(this, Observer {
            if (it == true) swShareLocation.gone() else swShareLocation.visibility()
            // The listener is detached while isChecked is set from the booking, so showing the
            // stored value does not call shareLocation and send it again.
            swShareLocation.setOnCheckedChangeListener(null)
            swShareLocation.isChecked = book?.isShareLocationByBook == true
            swShareLocation.setOnCheckedChangeListener { _, checked -> shareLocation(checked) }
        })
    }

    /** The view model stores some changes only after telling, so the booking is re-read afterwards. */
    private fun updated(success: Boolean) {
        tvInfo.setText(if (success) R.string.uif_updated else R.string.uif_failed)
        // post() runs bind() after the current observer callback has returned.
        tvInfo.post { bind() }
    }

    /** The place search: the saved, home and recent places that have a position. */
    private fun pickPlace(isExtra: Boolean) {
        val presenter = getPresenter()!!
        val repository = presenter.repository
        // Home and frequent addresses come before recent ones, and distinctBy keeps the first
        // place for each address. So a recent place with the home address is dropped, and places
        // lacking a geo or an address are left out.
        val places = (listOfNotNull(repository.getHomeAddress(), repository.getFrequentAddress()) + repository.getRecentLocation())
                .filter { it.geo != null && !it.address.isNullOrEmpty() }
                .distinctBy { it.address }
        if (places.isEmpty()) {
            tvInfo.setText(R.string.uif_no_place)
            return
        }
        AlertDialog.Builder(this)
                .setTitle(R.string.uif_pick_place)
                .setItems(places.map { it.address }.toTypedArray()) { _, which ->
                    val data = Intent().putExtra(if (isExtra) "extraDestination" else "destination", places[which])
                    // The extra's name, destination or extraDestination, together with isExtra,
                    // tells the view model which field the chosen place replaces.
                    presenter.onSearchLocationResults(this, data, LocationDB.getInstance(this).isInChina, bookId, hideFare(), isExtra)
                }
                .show()
    }

    private fun editNote() {
        val input = EditText(this).apply { setText(book?.note) }
        // The note is trimmed before sending; an empty note is still sent.
        AlertDialog.Builder(this)
                .setTitle(R.string.uif_edit_note)
                .setView(input)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok) { _, _ -> getPresenter()!!.updateNote(input.text.toString().trim(), bookId) }
                .show()
    }

    private fun editTip() {
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setText(book?.tip?.toString())
        }
        // Blank input, or a number too large for Int, gives null from toIntOrNull, so nothing is
        // sent.
        AlertDialog.Builder(this)
                .setTitle(R.string.uif_add_tip)
                .setView(input)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    input.text.toString().toIntOrNull()?.let { getPresenter()!!.updateTip(bookId, it) }
                }
                .show()
    }

    private fun shareLocation(checked: Boolean) {
        val presenter = getPresenter()!!
        // Turning the switch off, or on once already confirmed, goes straight to the server. Only
        // an unconfirmed turn-on asks first.
        if (!checked || presenter.isConfirmShareLocation) {
            presenter.updateShareLocationToServer(bookId, checked)
            return
        }
        // Cancel calls hideButtonShareLocation(false) and sends nothing to the server.
        AlertDialog.Builder(this)
                .setMessage(R.string.uif_confirm_share)
                .setNegativeButton(android.R.string.cancel) { _, _ -> presenter.hideButtonShareLocation(false) }
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    presenter.updateConfirmShareLocation(true)
                    // The confirmation is recorded before sending, for the isConfirmShareLocation
                    // check above.
                    presenter.updateShareLocationToServer(bookId, true)
                }
                .show()
    }

    // A driver at exactly 0.0, 0.0 counts as having no position.
    private fun driverPosition(): LatLng? = book?.takeIf { it.driverLat != 0.0 || it.driverLon != 0.0 }
            ?.let { LatLng(it.driverLat, it.driverLon) }

    private fun showRoute() {
        val book = book ?: return
        // Extra stops come first and the destination last, each as "lat,lng". With neither, no
        // route is requested.
        val stops = (book.extraDestinations.orEmpty() + listOfNotNull(book.destination)).map { "${it.latLng.latitude},${it.latLng.longitude}" }
        if (stops.isEmpty()) return
        // The route starts at the driver when known, else at pickup; with neither it is not drawn.
        val start = driverPosition() ?: book.pickup?.latLng ?: return
        getPresenter()!!.displayRoute(this, "${start.latitude},${start.longitude}", stops.toTypedArray(), book.travelMode)
    }

    private fun showDriverAt(event: UpdateLocationEvent) {
        // Writing into the cached booking makes later routes and SOS calls start from this
        // position.
        book?.driverLat = event.lat
        book?.driverLon = event.lon
        tvInfo.text = getString(R.string.uif_driver_at, event.lat, event.lon)
    }

    private fun sos() {
        val presenter = getPresenter()!!
        // Sends the driver's position, else the pickup, else 0.0, 0.0.
        presenter.callAPISOS(driverPosition() ?: book?.pickup?.latLng ?: LatLng(0.0, 0.0), bookId)
        // The contacts come back through contactsSuccess, whose observer sends the SMS.
        presenter.getContacts()
        // A saved SOS number wins over the default. With neither, the dialer is not opened.
        val number = presenter.sOSNumberSaved ?: presenter.sOSNumberDefault
        if (!number.isNullOrEmpty()) startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")))
    }

    @Subscribe
    fun onUpdateBook(event: UpdateBookEvent) {
        // Bus events for other bookings are ignored.
        if (event.book.bookId != bookId) return
        // An update status of -1 ends the screen with RESULT_OK; any other status redraws from the
        // store.
        if (event.book.updateStatus == -1) {
            setResult(Activity.RESULT_OK)
            finish()
        } else {
            bind()
        }
    }

    @Subscribe
    fun onDriverLocation(event: UpdateLocationEvent) {
        // Only the driver picked with the track button is shown; before that every location event
        // is ignored.
        if (trackedDriver != null && event.userId == trackedDriver) showDriverAt(event)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onDestroy() {
        // Ends the driver subscription started by the track button.
        trackedDriver?.let { getPresenter()?.callUnSubscribe(it) }
        closeProgress()
        super.onDestroy()
    }

    companion object {
        private const val REQUEST_CHAT = 31
    }
}
