/*
 * Builds the list rows for finished bookings, one row per Receipt held by the ArrayAdapter, which
 * is constructed with layout id 0, so getView does all row building itself. When a row is first
 * built, getView inflates it and caches its child views in a ViewHolder stored in the row's tag;
 * recycled rows reuse that holder. Each call then fills the row from the receipt. Display choices
 * come from the view model passed in: is24h() sets the time format, and formatAddress chooses
 * which short-address form is shown.
 */
package com.ralvalix.pegasus.ui.book.list.finish

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.data.model.Receipt
import com.ralvalix.pegasus.ui.book.list.ListBookingViewModel
import com.ralvalix.pegasus.util.DateUtils
import com.ralvalix.pegasus.util.gone
import com.ralvalix.pegasus.util.invisible
import com.ralvalix.pegasus.util.visibility
import com.mivitra.lib.library.util.NumberUtils

class ReceiptAdapter(mContext: Context, val presenter: ListBookingViewModel) :
    ArrayAdapter<Receipt>(mContext, 0) {
    /**
     * Holds the context that getView later casts to an Activity to get its layout inflater.
     */
    internal var mContext: Context = mContext

    /**
     * Every branch below resets the visibility, icon, text and colour it touches, so a recycled
     * row keeps nothing from the receipt it showed before.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder: ViewHolder
        val rowView: View
        if (convertView == null) {
            // getView row for the first time
            holder = ViewHolder()
            // Requires that the adapter was built with an Activity context; any other Context
            // fails this cast with a ClassCastException.
            val inflater = (mContext as Activity).layoutInflater
            // Passing parent with attachToRoot false gives the row the parent's layout params
            // while leaving it to the list to attach the row.
            rowView = inflater.inflate(R.layout.receipt_item, parent, false)!!
            holder.mBookId = rowView.findViewById<TextView>(com.apptaxi.pax.R.id.tvBookID)
            holder.mTimeComplete = rowView.findViewById<TextView>(com.apptaxi.pax.R.id.tvTime)
            holder.mTotal = rowView.findViewById<TextView>(com.apptaxi.pax.R.id.tvTotal)
            holder.mStatus = rowView.findViewById<TextView>(com.apptaxi.pax.R.id.tvStatus)
            holder.tvPickup = rowView.findViewById<TextView>(com.apptaxi.pax.R.id.tvPickup)
            holder.tvExtraDestination =
                rowView.findViewById<TextView>(com.apptaxi.pax.R.id.tvExtraDestination)
            holder.tvDestination = rowView.findViewById<TextView>(com.apptaxi.pax.R.id.tvDestination)
            holder.imvAddress = rowView.findViewById<ImageView>(com.apptaxi.pax.R.id.imvAddress)
            rowView.tag = holder
        } else {
            // Reuse the recycled row and its holder
            rowView = convertView
            holder = rowView.tag as ViewHolder
        }
        val receipt = getItem(position)
        // A null item throws here. Both bookId and completedTime are also asserted non-null below.
        val extraDestinations = receipt!!.extraDestination
        // For example, bookId "1234" is shown as "#1234".
        holder.mBookId!!.text = String.format("#%s", receipt.bookId!!)
        holder.mTimeComplete!!.text = DateUtils.formatDateNoDayOfWeek(
            receipt.completedTime!!,
            receipt.timeZoneDestination,
            presenter.is24h()
        )
        holder.mTotal!!.text = NumberUtils.roundNumber(receipt.currencyISOCharged, receipt.total)
        if (receipt.hideFare) {
            holder.mTotal!!.invisible()
        } else {
            holder.mTotal!!.visibility()
        }
        // Address details count as absent when they are null or their hashCode is zero or
        // negative; in that case the plain pickup string is shown.
        if (receipt.pickupAddressDetails == null || (receipt.pickupAddressDetails?.hashCode()
                ?: 0) <= 0
        ) {
            holder.tvPickup!!.text = receipt.pickup
        } else {
            // A formatAddress of 0 selects shortAddress1, and any other value selects
            // shortAddress2. A null result from either falls back to the plain pickup text.
            if (presenter.formatAddress == 0) {
                holder.tvPickup!!.text = receipt.shortAddress1(receipt.pickupAddressDetails!!)
                    ?: receipt.pickup
            } else {
                holder.tvPickup!!.text = receipt.shortAddress2(receipt.pickupAddressDetails!!)
                    ?: receipt.pickup
            }
        }
        if (!receipt.destination.isNullOrEmpty()) {
            holder.tvDestination!!.visibility()
            holder.imvAddress!!.setImageResource(R.drawable.ic_pick_des_two_dot)
            if (receipt.destinationAddressDetails == null || (receipt.destinationAddressDetails?.hashCode()
                    ?: 0) <= 0
            ) {
                holder.tvDestination!!.text = receipt.destination
            } else {
                if (presenter.formatAddress == 0) {
                    holder.tvDestination!!.text =
                        receipt.shortAddress1(receipt.destinationAddressDetails!!)
                            ?: receipt.destination
                } else {
                    holder.tvDestination!!.text =
                        receipt.shortAddress2(receipt.destinationAddressDetails!!)
                            ?: receipt.destination
                }
            }

            // Extra destination
            if (extraDestinations.isNullOrEmpty()) {
                holder.tvExtraDestination!!.gone()
            } else {
                holder.tvExtraDestination!!.visibility()
                holder.imvAddress!!.setImageResource(R.drawable.ic_des_ex_2_dot)
                // Only the first extra destination is shown. Any further entries are ignored.
                val addressDetails = receipt.extraDestination!![0].addressDetails
                if (addressDetails == null || addressDetails.hashCode() <= 0) {
                    holder.tvExtraDestination!!.text = receipt.extraDestination!![0].address
                } else {
                    if (presenter.formatAddress == 0) {
                        // Unlike pickup and destination, this branch has no fallback to the
                        // entry's address text.
                        holder.tvExtraDestination!!.text = receipt.shortAddress1(addressDetails)
                    } else {
                        holder.tvExtraDestination!!.text = receipt.shortAddress2(addressDetails)
                    }
                }
            }
        } else {
            // With no destination, both destination lines are hidden and the icon goes back to its
            // two-dot form, so a recycled row does not keep the icon for an extra stop.
            holder.tvDestination!!.gone()
            holder.tvExtraDestination!!.gone()
            holder.imvAddress!!.setImageResource(R.drawable.ic_pick_des_two_dot)
        }
        // "partial" and "pending" get one shared colour and fixed strings. Any other value,
        // including null, gets a different colour and text from Receipt.paiByString.
        when (receipt.paymentStatus) {
            "partial" -> {
                holder.mStatus!!.setTextColor(Color.parseColor("#de6c59"))
                holder.mStatus!!.setText(R.string.partial_payment)
            }
            "pending" -> {
                holder.mStatus!!.setTextColor(Color.parseColor("#de6c59"))
                holder.mStatus!!.setText(R.string.pending_payment)
            }
            else -> {
                holder.mStatus!!.setTextColor(Color.parseColor("#6B6B6B"))
                holder.mStatus!!.text = Receipt.paiByString(
                    receipt.transactionStatus,
                    receipt.canceller
                )
            }
        }
        return rowView
    }

    /**
     * Fields stay null until a new row fills them in getView, so the holder must be read only from
     * a row tag set there.
     */
    inner class ViewHolder {
        var mBookId: TextView? = null
        var mTimeComplete: TextView? = null
        var mTotal: TextView? = null
        var mStatus: TextView? = null
        var tvPickup: TextView? = null
        var tvExtraDestination: TextView? = null
        var tvDestination: TextView? = null
        var imvAddress: ImageView? = null
    }
}
