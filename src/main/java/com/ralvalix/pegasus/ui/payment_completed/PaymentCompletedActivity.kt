/*
 * Shows a finished booking's receipt and collects a driver rating, a vehicle rating, a comment and
 * a tip percentage, then closes with RESULT_OK once rating or skipping succeeds. onCreate first
 * shows any receipt the presenter already holds, then asks the server for the ticket detail, whose
 * answer redraws the receipt through ticketDetailObservable. Each change to the ratings or the
 * comment is stored as a draft tagged with the book id, and the draft is restored when the screen
 * reopens for that same booking. The tip radio group writes into the tip field, which rate() sends
 * and the rating observer checks. Changing payment first fetches the card list, and the picker
 * dialog opens only when listCardsObservable fires.
 */
package com.ralvalix.pegasus.ui.payment_completed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.RadioButton
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import com.google.android.gms.maps.model.LatLng
import com.mivitra.lib.library.util.NumberUtils
import com.ralvalix.pegasus.AppActivity2
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.data.model.Receipt
import com.ralvalix.pegasus.util.addOnClick
import com.ralvalix.pegasus.util.addTextChange
import com.ralvalix.pegasus.util.bindLoading
import com.ralvalix.pegasus.util.closeProgress
import com.ralvalix.pegasus.util.gone
import kotlinx.android.synthetic.main.payment_completed_act.*

/** After the trip: the receipt, rating with comment and tip, skip, payment method change and SOS. */
class PaymentCompletedActivity : AppActivity2<PaymentCompletedViewModel>() {
    // Filled from the intent in onCreate before anything else runs; without the extra the activity
    // finishes, so the other methods can rely on it.
    private lateinit var bookId: String
    // Tip percentage from the radio group; 0 means no tip, and it stays 0 when no tip choices are
    // offered.
    private var tip = 0

    override fun getViewModel(): Class<PaymentCompletedViewModel> = PaymentCompletedViewModel::class.java

    override fun getDefaultLayout(): Int = R.layout.payment_completed_act

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no book id, onCreate returns right after finish(), so no observer, listener or
        // request is set up.
        bookId = intent.getStringExtra(EXTRA_BOOK_ID) ?: return finish()
        val presenter = getPresenter()!!
        setTitle(R.string.uif_receipt)
        bindLoading(presenter, tvError)
        // The locally held receipt shows at once; the server copy requested at the end of onCreate
        // replaces it.
        presenter.getReceipt(bookId)?.let { showReceipt(it) }
        presenter.ticketDetailObservable.observe(this, Observer { it?.response?.let { r -> showReceipt(r) } })
        if (!presenter.isShowVehicleRate()) {
            tvRateVehicle.gone()
            rbVehicle.gone()
        }
        val draft = presenter.ratingValue
        // The draft holds driver rating, vehicle rating, comment and book id at indexes 0 to 3; it
        // is restored only when index 3 is this booking, so a draft left by another trip is
        // ignored.
        if (draft.getOrNull(3) == bookId) {
            // A missing or non-numeric entry falls back to zero stars.
            rbDriver.rating = draft[0]?.toFloatOrNull() ?: 0f
            rbVehicle.rating = draft[1]?.toFloatOrNull() ?: 0f
            edtComment.setText(draft[2])
        }
        // The listeners are attached after the restore, so filling in the draft does not save it
        // straight back.
        rbDriver.setOnRatingBarChangeListener { _, _, _ -> saveDraft() }
        rbVehicle.setOnRatingBarChangeListener { _, _, _ -> saveDraft() }
        edtComment.addTextChange { saveDraft() }
        initTips()
        // A null result means the rating call failed and the screen stays open; otherwise the
        // draft and the cached receipt are cleared before closing.
        presenter.ratingObservable.observe(this, Observer {
            if (it == null) {
                tvError.setText(R.string.uif_failed)
                return@Observer
            }
            presenter.deletedRatingValue()
            presenter.deleteReceipt(bookId)
            // The wallet flag is updated only when a tip above 0 % was sent.
            if (tip > 0) presenter.updateFlagWallet()
            Toast.makeText(this, R.string.uif_thanks_rating, Toast.LENGTH_SHORT).show()
            done()
        })
        // Skipping drops the cached receipt and closes with RESULT_OK.
        presenter.skipRateObserver.observe(this, Observer {
            presenter.deleteReceipt(bookId)
            done()
        })
        // The change-payment button only fetches the cards; the dialog opens from this result.
        presenter.listCardsObservable.observe(this, Observer { pickPaymentMethod() })
        presenter.changeMethodObservable.observe(this, Observer {
            // A value of 1 means the method was changed; any other value shows the failure text.
            if (it == 1) Toast.makeText(this, R.string.uif_payment_changed, Toast.LENGTH_SHORT).show()
            else tvError.setText(R.string.uif_failed)
        })
        // The SOS SMS is sent only when at least one contact came back, and the toast reports how
        // many.
        presenter.contactsSuccess.observe(this, Observer { contacts ->
            if (!contacts.isNullOrEmpty()) {
                presenter.sendSms(bookId)
                Toast.makeText(this, getString(R.string.uif_sos_sent, contacts.size), Toast.LENGTH_SHORT).show()
            }
        })
        btnSubmit.addOnClick { rate() }
        btnSkip.addOnClick { presenter.skipRate(bookId) }
        btnChangePayment.addOnClick { presenter.getListCardFromServer(null) }
        // Without SOS enabled, the button is hidden and gets no handler.
        if (presenter.isSOSTurnOn) btnSos.addOnClick { sos() } else btnSos.gone()
        presenter.getTicketDetailFromServer(bookId)
    }

    // Joins the non-null lines with newlines, and the payment status line only when its text is
    // non-empty; a receipt with no driver name gives "#id", pickup and destination on three lines.
    private fun showReceipt(receipt: Receipt) {
        // The fare is hidden when either the receipt or the corporate-booking flag asks for it.
        val hideFare = receipt.hideFare || getPresenter()!!.hideFareCorpoBooking
        tvReceipt.text = listOfNotNull(
                "#${receipt.bookId}",
                receipt.driverName,
                receipt.pickup,
                receipt.destination,
                Receipt.paiByString(receipt.transactionStatus, receipt.canceller).takeIf { it.isNotEmpty() }
        ).joinToString("\n")
        tvTotal.text = if (hideFare) "" else getString(R.string.uif_total,
                NumberUtils.roundNumber(receipt.currencyISOCharged, receipt.total))
    }

    private fun initTips() {
        // Tip values are read only when tipMethods is non-null; otherwise values is null and the
        // whole group is hidden.
        val values = getPresenter()!!.tipMethods?.let { getPresenter()!!.valuesDefaultTipAfterRide }
        if (values.isNullOrEmpty()) {
            rgTip.gone()
            return
        }
        (listOf(0) + values.map { it.value }).forEach { value ->
            rgTip.addView(RadioButton(this).apply {
                // A 0 is put in front of the server values, so the list always starts with a
                // pre-checked no-tip option; values 10 and 15 give "No tip", "10%", "15%".
                text = if (value == 0) getString(R.string.uif_no_tip) else "$value%"
                tag = value
                isChecked = value == 0
            })
        }
        // Each button's tag holds its percentage; a missing view or a non-Int tag resets tip to 0.
        rgTip.setOnCheckedChangeListener { group, id -> tip = group.findViewById<RadioButton>(id)?.tag as? Int ?: 0 }
    }

    private fun saveDraft() {
        // Ratings are truncated to whole stars, so 3.5 is stored as 3.
        getPresenter()!!.addRatingValue(rbDriver.rating.toInt(), rbVehicle.rating.toInt(), edtComment.text.toString(), bookId)
    }

    private fun rate() {
        val presenter = getPresenter()!!
        // Sends the same truncated ratings, the trimmed comment and the tip percentage; success or
        // failure comes back through ratingObservable.
        presenter.callApiRating(hashMapOf<String, Any>(
                "bookId" to bookId,
                "fleetId" to presenter.repository.fleetId,
                "rating" to rbDriver.rating.toInt(),
                "vehicleRating" to rbVehicle.rating.toInt(),
                "comment" to edtComment.text.toString().trim(),
                "tip" to tip))
    }

    private fun pickPaymentMethod() {
        // Null cards are dropped, and with none left no dialog is shown.
        val cards = getPresenter()!!.cards(false).filterNotNull()
        if (cards.isEmpty()) return
        // Each label is the card type and mask joined by a space, leaving out whichever is null.
        val names = cards.map { listOfNotNull(it.cardType, it.cardMask).joinToString(" ") }.toTypedArray()
        AlertDialog.Builder(this)
                .setTitle(R.string.uif_change_payment)
                .setItems(names) { _, which ->
                    val card = cards[which]
                    // A card whose type is "cash" in any letter case switches to PAYMENT_CASH and
                    // passes no card; anything else passes the card with PAYMENT_CARD.
                    val cash = card.cardType.equals("cash", true)
                    getPresenter()!!.emitChangePaymentMethod(bookId, if (cash) PAYMENT_CASH else PAYMENT_CARD, if (cash) null else card)
                }
                .show()
    }

    private fun sos() {
        val presenter = getPresenter()!!
        // Uses the destination of the stored booking, or 0,0 when the booking or its location is
        // unknown.
        val location = presenter.getBooking(bookId)?.destination?.latLng ?: LatLng(0.0, 0.0)
        presenter.callAPISOS(location, bookId)
        presenter.getContacts()
        // The saved SOS number wins over the default, and ACTION_DIAL only opens the dialer with
        // it filled in, placing no call.
        val number = presenter.sOSNumberSaved ?: presenter.sOSNumberDefault
        if (!number.isNullOrEmpty()) startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")))
    }

    private fun done() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onDestroy() {
        // Closes any progress dialog still showing before the activity is torn down.
        closeProgress()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_BOOK_ID = "bookId"
        private const val PAYMENT_CASH = 1
        private const val PAYMENT_CARD = 2

        /**
         * Builds the launch intent, putting the book id under the extra that onCreate requires.
         */
        fun getIntent(context: Context, bookId: String): Intent =
                Intent(context, PaymentCompletedActivity::class.java).putExtra(EXTRA_BOOK_ID, bookId)
    }
}
