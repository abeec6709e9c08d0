/*
 * Lists the passenger's cards; here they can make one the default, edit a personal card, add a
 * card, and delete a chosen set. Row handlers are attached as each row view attaches, and the
 * adapter position maps a view back to its card. The selected list is the shared state: while it
 * is non-empty, taps toggle selection instead of acting, and the delete button shows. After the
 * server confirms a delete, the chosen cards are removed locally and the list is reloaded from the
 * presenter; every reload applies the selection and the button state again.
 */
package com.ralvalix.pegasus.ui.payment_method.list_card_frag

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralvalix.pegasus.AppFragment2
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.data.model.user.CreditCard
import com.ralvalix.pegasus.ui.card.AddCardActivity
import com.ralvalix.pegasus.ui.payment_method.CardViewModel
import com.ralvalix.pegasus.util.addOnClick
import com.ralvalix.pegasus.util.gone
import com.ralvalix.pegasus.util.visibility
import kotlinx.android.synthetic.main.card_list_frag.view.*
import org.json.JSONArray

/**
 * The cards: a tap makes a card the default (or edits a personal one), a long tap on a personal
 * card starts choosing cards to delete.
 */
class ListCardFragment : AppFragment2<CardViewModel>() {
    /**
     * Created in onViewCreated; position, toggle and reload all use it afterwards.
     */
    private lateinit var adapter: CardAdapterRecy
    /**
     * Holds only type 0 cards, since toggle refuses the others.
     */
    private val selected = ArrayList<CreditCard>()

    override fun getDefaultLayout(): Int = R.layout.card_list_frag

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val presenter = presenter!!
        adapter = CardAdapterRecy(presenter.getCreditCards(false), presenter)
        view.rvCards.layoutManager = LinearLayoutManager(requireContext())
        view.rvCards.adapter = adapter
        // Handlers are set each time a row attaches, so recycled views always carry them; the
        // long-tap handler returns true so the tap handler does not also run.
        view.rvCards.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(child: View) {
                child.setOnClickListener { position(child)?.let { onCardClick(it) } }
                child.setOnLongClickListener {
                    position(child)?.let { toggle(it) }
                    true
                }
            }

            override fun onChildViewDetachedFromWindow(child: View) {}
        })
        // Any card-list result redraws the list from the presenter's local cards.
        presenter.listCardObservable.observe(viewLifecycleOwner, Observer { reload() })
        presenter.deleteCardObservable.observe(viewLifecycleOwner, Observer {
            // Only returnCode 1 removes cards; on failure the selection is kept so the user can
            // retry.
            if (it != null && it.returnCode == 1) {
                selected.forEach { card -> presenter.deleteCardLocal(card, card.localToken) }
                // A copy is passed because selected is cleared on the next line.
                adapter.remove(ArrayList(selected))
                selected.clear()
                reload()
            }
        })
        view.btnAddCard.addOnClick {
            startActivityForResult(Intent(requireContext(), AddCardActivity::class.java), REQUEST_CARD)
        }
        view.btnDeleteCards.addOnClick {
            // Sends the local tokens of the chosen cards as one JSON array; nothing is removed
            // locally until the response arrives.
            presenter.deleteCard(JSONArray(selected.map { it.localToken }))
        }
        presenter.getListCard(null)
    }

    /**
     * A row with no adapter position, such as one being removed, gives -1 and so null, and the tap
     * is ignored.
     */
    private fun position(child: View): CreditCard? =
            requireView().rvCards.getChildAdapterPosition(child).takeIf { it >= 0 }?.let { adapter.getItem(it) }

    private fun onCardClick(card: CreditCard) {
        // While a selection exists, a tap adds or removes the card instead of opening anything.
        if (selected.isNotEmpty()) {
            toggle(card)
            return
        }
        // Cards of a type other than 0 become the default at once; only type 0 cards get the
        // default-or-edit menu.
        if (card.type != 0) {
            makeDefault(card)
            return
        }
        AlertDialog.Builder(requireContext())
                .setItems(arrayOf(getString(R.string.uif_default), getString(R.string.uif_edit_card))) { _, which ->
                    if (which == 0) makeDefault(card)
                    else startActivityForResult(Intent(requireContext(), AddCardActivity::class.java)
                            .putExtra(AddCardActivity.EXTRA_CARD, card), REQUEST_CARD)
                }
                .show()
    }

    private fun makeDefault(card: CreditCard) {
        // A card without a local token cannot be made the default and is skipped.
        val token = card.localToken ?: return
        presenter!!.setDefaultCard(token)
        presenter!!.updateCardDefault(token, false)
        reload()
    }

    private fun toggle(card: CreditCard) {
        if (card.type != 0) return
        // remove returns false when the card was not chosen, so the card flips between chosen and
        // not chosen.
        if (!selected.remove(card)) selected.add(card)
        adapter.setCardSelected(selected)
        updateDeleteButton()
    }

    private fun reload() {
        // Reloads from the presenter and reapplies the selection, so chosen cards stay marked
        // after a refresh.
        adapter.cards = presenter!!.getCreditCards(false)
        adapter.setCardSelected(selected)
        updateDeleteButton()
    }

    private fun updateDeleteButton() {
        if (selected.isEmpty()) gone(requireView().btnDeleteCards) else visibility(requireView().btnDeleteCards)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Adding and editing share this request code; a default token in the result is applied
        // before the reload.
        if (requestCode == REQUEST_CARD && resultCode == Activity.RESULT_OK) {
            data?.getStringExtra(AddCardActivity.EXTRA_DEFAULT_TOKEN)?.let { presenter!!.updateCardDefault(it, false) }
            reload()
        }
    }

    companion object {
        private const val REQUEST_CARD = 21
    }
}
