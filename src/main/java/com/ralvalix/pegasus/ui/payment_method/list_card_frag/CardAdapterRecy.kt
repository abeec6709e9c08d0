/*
 * Binds each CreditCard to a card_item row: it picks an icon and label from the lower-cased card
 * type, shows a masked number or the wallet balance, and ticks the default checkbox. Selection
 * comes from setCardSelected, which replaces the list and rebinds every row. While any card is
 * selected, type 0 rows swap the default checkbox for a delete checkbox. The adapter keeps only
 * the last bound holder, so notifyNormalMode and remove restyle just that one row.
 */
package com.ralvalix.pegasus.ui.payment_method.list_card_frag

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.data.model.user.CreditBalance
import com.ralvalix.pegasus.data.model.user.CreditCard
import com.ralvalix.pegasus.ui.payment_method.CardViewModel
import com.ralvalix.pegasus.util.gone
import com.ralvalix.pegasus.util.getCardImageFromCardType
import com.ralvalix.pegasus.util.getDrawables
import com.ralvalix.pegasus.util.visibility
import com.mivitra.lib.library.util.NumberUtils

import kotlinx.android.synthetic.main.card_item.view.*

import java.util.ArrayList
import java.util.Locale

class CardAdapterRecy(
    var cards: MutableList<CreditCard>,
    internal var presenter: CardViewModel
) : RecyclerView.Adapter<CardAdapterRecy.CardViewHolder>() {
    /**
     * Matches here go through contains and removeAll, so CreditCard equality decides which rows
     * count as selected.
     */
    private var cardsSelected: MutableList<CreditCard> = ArrayList()
    /**
     * Stays null until the first bind. The style setters use !!, so notifyNormalMode or remove
     * called before any bind throws.
     */
    private var holder: CardViewHolder? = null
    /**
     * setPaxWalletBalance does not notify, so only rows bound after it show the new balance.
     */
    private var paxWalletBalance: CreditBalance? = null

    class CardViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun onBind(
            card: CreditCard,
            paxWalletBalance: CreditBalance?
        ) {
            // cardType must be non-null, and Locale.US lower-casing makes "PaxWallet" match
            // "paxwallet".
            val cardType = card.cardType!!.toLowerCase(Locale.US)
            val context = itemView.context
            val drawable = getDrawables(context, getCardImageFromCardType(cardType))
            itemView.imCardImage.setImageDrawable(drawable)
            // Named types set a fixed label, and all except unionpay also make the row clickable.
            // Any other type falls back to card.type: 0 is a personal card, 1 is a corporate card
            // and clickable, and other values set neither.
            when (cardType) {
                "cash" -> {
                    itemView.isClickable = true
                    itemView.tvCardHolder.setText(R.string.cash)
                }
                "paxwallet" -> {
                    itemView.isClickable = true
                    itemView.tvCardHolder.setText(R.string.wallet)
                }
                "tngewallet" -> {
                    itemView.isClickable = true
                    itemView.tvCardHolder.setText(R.string.tng_paymentmethod)
                }
                "directbilling" -> {
                    itemView.isClickable = true
                    itemView.tvCardHolder.setText(R.string.direct_invoicing)
                }
                "prepaid" -> {
                    itemView.isClickable = true
                    itemView.tvCardHolder.setText(R.string.corp_prepaid)
                }
                "fleetcard" -> {
                    itemView.isClickable = true
                    itemView.tvCardHolder.setText(R.string.fleet_card)
                }
                "unionpay" -> {
                    itemView.tvCardHolder.setText(R.string.union_pay)
                }
                else -> {
                    when (card.type) {
                        0 -> {
                            itemView.tvCardHolder.setText(R.string.personal_card)
                        }
                        1 -> {
                            itemView.tvCardHolder.setText(R.string.corporate_card)
                            itemView.isClickable = true
                        }
                    }
                }
            }

            // bind information pax wallet
            if (cardType == "paxwallet" && paxWalletBalance != null) {
                visibility(itemView.tvCardNumber)
                itemView.tvCardNumber.text = NumberUtils.roundNumber(
                    paxWalletBalance.currencyISO,
                    paxWalletBalance.value
                )
            } else {
                // With cardHolder "HOLDER" and mask "411111XXXXXX1234", type 1 gives "HOLDER
                // *1234" and type 0 gives "*1234". A type 1 mask of four or fewer characters, or
                // any other type, is shown unchanged.
                if (!TextUtils.isEmpty(card.cardMask)) {
                    var cardMask = card.cardMask
                    if (card.type == 1) {
                        if (cardMask?.length!! > 4) {
                            cardMask = String.format(
                                Locale.US, "%s *%s",
                                card.cardHolder,
                                cardMask.takeLast(4)
                            )
                        }
                    }
                    if (card.type == 0) {
                        cardMask = String.format(
                            Locale.US, "*%s",
                            cardMask?.takeLast(4)
                        )
                    }
                    // Set explicitly because a recycled row may have been hidden by an earlier
                    // bind.
                    itemView.tvCardNumber.visibility = View.VISIBLE
                    itemView.tvCardNumber.text = cardMask
                } else {
                    itemView.tvCardNumber.visibility = View.GONE
                }
            }
            itemView.cbDefault.isChecked = card.isDefault
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.card_item, parent, false)
        return CardViewHolder(view)
    }

    override fun getItemCount(): Int {
        return cards.size
    }

    fun setPaxWalletBalance(model: CreditBalance?) {
        paxWalletBalance = model
    }

    /**
     * Remembering the holder here is what notifyNormalMode and remove later restyle.
     */
    override fun onBindViewHolder(holder: CardViewHolder, position: Int) {
        this.holder = holder
        holder.onBind(cards[position], paxWalletBalance)
        // Any selection puts rows into choice mode, but only type 0 rows get the delete checkbox,
        // which is ticked when that card is selected. Other rows keep the normal look.
        if (cardsSelected.size > 0) {
            if (cards[position].type == 0) {
                setViewIndicatingChoiceMode(holder)
                holder.itemView.cbForDelete.isChecked = cardsSelected.contains(cards[position])
            } else {
                setViewIndicatingNormalMode(holder)
            }
        } else {
            setViewIndicatingNormalMode(holder)
        }
    }

    /**
     * Type 0 rows hide the default checkbox and show the delete checkbox, and the holder must be
     * non-null.
     */
    private fun setViewIndicatingChoiceMode(holder: CardViewHolder?) {
        gone(holder!!.itemView.cbDefault)
        visibility(holder.itemView.cbForDelete)
    }

    private fun setViewIndicatingNormalMode(holder: CardViewHolder?) {
        visibility(holder!!.itemView.cbDefault)
        gone(holder.itemView.cbForDelete)
    }

    fun notifyNormalMode() {
        setViewIndicatingNormalMode(holder)
    }

    /**
     * This drops the cards from both the selection and the list but does not notify, so rows and
     * the count refresh only when the caller notifies.
     */
    fun remove(credit: ArrayList<CreditCard>) {
        cardsSelected.removeAll(credit)
        cards.removeAll(credit)
        setViewIndicatingNormalMode(holder)
    }

    /**
     * Any index outside 0 until itemCount throws IndexOutOfBoundsException.
     */
    fun getItem(i: Int): CreditCard {
        return cards[i]
    }

    /**
     * This keeps the caller's list itself, so later changes to it show up on the next bind;
     * notifyDataSetChanged rebinds every row.
     */
    fun setCardSelected(cardSelected: MutableList<CreditCard>) {
        cardsSelected = cardSelected
        notifyDataSetChanged()
    }
}
