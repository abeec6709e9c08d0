/*
 * Builds the wallet top-up screen from view-model replies. Preset amounts become buttons that fill
 * the amount field. Stored cards plus any gCash payment method become radio buttons tagged with
 * the Method to charge. The top-up button checks the amount and the choice, records the method id
 * and calls topup. A reply carrying a page URL opens ThirdPartyActivity, any other reply reports
 * success, and both paths end in a wallet refetch that redraws the balance.
 */
package com.ralvalix.pegasus.ui.wallet.topup

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import androidx.lifecycle.Observer
import com.mivitra.lib.library.util.NumberUtils
import com.ralvalix.pegasus.AppActivity2
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.data.model.user.CreditCard
import com.ralvalix.pegasus.data.network.response.WalletModel
import com.ralvalix.pegasus.ui.third_party.ThirdPartyActivity
import com.ralvalix.pegasus.util.addOnClick
import com.ralvalix.pegasus.util.bindLoading
import kotlinx.android.synthetic.main.topup_act.*
import java.util.Locale
import javax.inject.Inject

/** Tops the wallet up with a preset or typed amount, paid by a stored card or a third-party method. */
class TopupActivity : AppActivity2<TopupViewModel>() {
    @set:Inject
    var walletModel: WalletModel? = null

    /**
     * For a card, id and token are both the card's token and type is credit; for gCash, id, type
     * and label are all the method type and token is empty.
     */
    private class Method(val id: String, val type: String, val token: String, val label: String)

    override fun getViewModel(): Class<TopupViewModel> = TopupViewModel::class.java
    override fun getDefaultLayout(): Int = R.layout.topup_act

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val presenter = getPresenter()!!
        bindLoading(presenter, tvTopupMessage)
        showBalance(walletModel)
        presenter.valueDefaultObserver.observe(this, Observer { list ->
            llTopupPresets.removeAllViews()
            // Each reply replaces all preset buttons; a null list just clears them.
            list.orEmpty().forEach { preset ->
                llTopupPresets.addView(Button(this).apply {
                    text = NumberUtils.roundNumber(preset.currencyISO, preset.value)
                    addOnClick { edtTopupAmount.setText(String.format(Locale.US, "%.2f", preset.value)) }
                })
            }
        })
        // A null card reply is treated as no cards, so gCash methods still show.
        presenter.listCardObserver.observe(this, Observer { showMethods(it?.cards.orEmpty()) })
        presenter.topUpObserver.observe(this, Observer {
            val page = it?.response
            // A null reply is a failure, a URL means payment finishes on the third-party page, and
            // anything else is done at once.
            when {
                it == null -> tvTopupMessage.setText(R.string.uig_topup_failed)
                page?.url != null -> startActivityForResult(Intent(this, ThirdPartyActivity::class.java)
                        .putExtra(ThirdPartyActivity.EXTRA_RESPONSE, page), REQUEST_THIRD_PARTY)
                else -> {
                    tvTopupMessage.setText(R.string.uig_topup_done)
                    presenter.getWalletInfo()
                }
            }
        })
        presenter.walletInfoObserver.observe(this, Observer { it?.response?.let { wallet -> showBalance(wallet) } })
        btnTopupNow.addOnClick { topup() }
        presenter.getValueDefault()
        presenter.getListCard()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result code, cancelled or not, refetches the wallet.
        if (requestCode == REQUEST_THIRD_PARTY) getPresenter()!!.getWalletInfo()
    }

    private fun showBalance(wallet: WalletModel?) {
        tvTopupBalance.text = wallet?.let { getString(R.string.uig_balance, NumberUtils.roundNumber(it.currencyISO, it.value)) } ?: ""
    }

    private fun showMethods(cards: List<CreditCard>) {
        val presenter = getPresenter()!!
        val methods = cards.map { card ->
            val token = card.localToken ?: card.crossToken ?: ""
            Method(token, TYPE_CREDIT, token, "${card.cardType ?: ""} ${card.cardMask ?: ""}")
        } + presenter.getListPaymentMethod().orEmpty().mapNotNull { it.type }
                .filter { it.equals(TYPE_GCASH, true) }.map { Method(it, it, "", it) }
        rgTopupMethods.removeAllViews()
        methods.forEach { method ->
            rgTopupMethods.addView(RadioButton(this).apply {
                id = View.generateViewId()
                text = method.label
                tag = method
                // Pre-checks the method whose id equals the default id; with no match nothing is
                // checked.
                isChecked = method.id == presenter.getMethodDefaultID()
            })
        }
    }

    private fun topup() {
        val presenter = getPresenter()!!
        val amount = edtTopupAmount.text.toString().toDoubleOrNull()
        // With nothing checked the id is View.NO_ID, so the lookup gives null and the user is
        // asked to choose a method.
        val method = findViewById<RadioButton>(rgTopupMethods.checkedRadioButtonId)?.tag as? Method
        when {
            // Unparseable text such as "1,5", and any zero or negative amount, is rejected before
            // the method is looked at.
            amount == null || amount <= 0 -> tvTopupMessage.setText(R.string.uig_enter_amount)
            method == null -> tvTopupMessage.setText(R.string.uig_choose_method)
            else -> {
                tvTopupMessage.text = ""
                presenter.addMethodId(method.id)
                presenter.topup("", method.type, amount, method.token)
            }
        }
    }

    companion object {
        const val EXTRA_WALLET = "WalletModel"
        private const val TYPE_CREDIT = "credit"
        private const val TYPE_GCASH = "gCash"
        private const val REQUEST_THIRD_PARTY = 1
    }
}
