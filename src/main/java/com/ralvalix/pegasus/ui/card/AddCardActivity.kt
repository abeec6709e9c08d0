/*
 * Collects card details, checks them locally, and asks the view model to create or update a
 * server-side card token. submit() validates the fields; new numbers starting with "62" first go
 * through checkUnion, and only an answer of 1 continues to save(). save() builds the JSON, and the
 * result returns through createCardObservable to onSaved(). onSaved() stores the card, may make it
 * the default over the socket, and finishes with RESULT_OK.
 */
package com.ralvalix.pegasus.ui.card

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.lifecycle.Observer
import com.ralvalix.pegasus.AppActivity2
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.data.model.user.CreditCard
import com.ralvalix.pegasus.data.network.response.AddCardResponse
import com.ralvalix.pegasus.util.addOnClick
import com.ralvalix.pegasus.util.bindLoading
import com.ralvalix.pegasus.util.closeProgress
import com.ralvalix.pegasus.util.visibility
import kotlinx.android.synthetic.main.add_card_act.*
import org.json.JSONObject

/**
 * Adds a card, or edits the one in [EXTRA_CARD]: the server makes the token, then the card is
 * stored. The result carries [EXTRA_DEFAULT_TOKEN] when the card was made the default.
 */
class AddCardActivity : AppActivity2<AddCardViewModel>() {
    /**
     * Null when adding. Set from EXTRA_CARD when editing, which locks the number field and skips
     * the number checks.
     */
    private var card: CreditCard? = null

    override fun getViewModel(): Class<AddCardViewModel> = AddCardViewModel::class.java

    override fun getDefaultLayout(): Int = R.layout.add_card_act

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val presenter = getPresenter()!!
        card = intent.getSerializableExtra(EXTRA_CARD) as? CreditCard
        setTitle(if (card == null) R.string.uif_add_card else R.string.uif_edit_card)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        bindLoading(presenter, tvError)
        val method = presenter.getPaymentMethods("credit")
        // The postal field shows only when the payment method asks for a zip code. Its visibility
        // later decides whether it is validated and sent.
        if (method?.zipCode == true) edtPostalCode.visibility()
        // Email is asked for only when the method requires it and the user has none saved.
        if (method?.requireEmail == true && presenter.getUserInfo()?.email.isNullOrEmpty()) edtEmail.visibility()
        card?.let {
            edtCardNumber.setText(it.cardMask)
            // Editing shows the masked number, so it can be neither changed nor resent.
            edtCardNumber.isEnabled = false
            edtCardHolder.setText(it.cardHolder)
            edtExpiry.setText(it.expiredDate)
            edtPostalCode.setText(it.postalCode)
            cbDefaultCard.isChecked = it.isDefault
        }
        // Any answer other than 1 shows the union error and nothing is saved.
        presenter.checkUnionObservable.observe(this, Observer {
            if (it == 1) save() else tvError.setText(R.string.uif_error_card_union)
        })
        presenter.createCardObservable.observe(this, Observer { onSaved(it) })
        btnSaveCard.addOnClick { submit() }
    }

    private fun submit() {
        tvError.text = ""
        val number = edtCardNumber.text.toString().replace(" ", "")
        // Checks run in order and only the first failing field is reported: a blank holder with a
        // bad expiry reports just the holder.
        val error = when {
            // A new number must have 12 to 19 digits once spaces are removed and must pass the
            // Luhn check.
            card == null && !(number.length in 12..19 && number.all { it.isDigit() } && luhn(number)) ->
                edtCardNumber to R.string.uif_error_card_number
            edtCardHolder.text.isBlank() -> edtCardHolder to R.string.uif_error_card_holder
            !EXPIRY.matches(edtExpiry.text) -> edtExpiry to R.string.uif_error_card_expiry
            !CVV.matches(edtCvv.text) -> edtCvv to R.string.uif_error_card_cvv
            edtPostalCode.visibility == View.VISIBLE && edtPostalCode.text.isBlank() ->
                edtPostalCode to R.string.uif_error_card_postal
            else -> null
        }
        if (error != null) {
            showError(error.first, error.second)
        } else if (card == null && number.startsWith("62")) {
            getPresenter()!!.checkUnion(hashMapOf<String, Any>("cardNumber" to number, "fleetId" to getPresenter()!!.fleetID))
        } else {
            save()
        }
    }

    private fun showError(field: EditText, message: Int) {
        field.error = getString(message)
        tvError.setText(message)
    }

    private fun save() {
        val presenter = getPresenter()!!
        val json = JSONObject()
                .put("fleetId", presenter.fleetID)
                .put("cardHolder", edtCardHolder.text.toString().trim())
                .put("expiredDate", edtExpiry.text.toString())
                .put("cvv", edtCvv.text.toString())
        if (edtPostalCode.visibility == View.VISIBLE) json.put("postalCode", edtPostalCode.text.toString().trim())
        // An entered email is saved to the user and also sent with the card.
        if (edtEmail.visibility == View.VISIBLE && edtEmail.text.isNotBlank()) {
            presenter.saveEmail(edtEmail.text.toString().trim())
            json.put("email", edtEmail.text.toString().trim())
        }
        val card = card
        if (card == null) {
            // A new card sends the full number with spaces stripped; an edit sends the existing
            // localToken instead.
            presenter.createCreditToken(json.put("cardNumber", edtCardNumber.text.toString().replace(" ", "")))
        } else {
            presenter.updateCreditToken(json.put("localToken", card.localToken))
        }
    }

    private fun onSaved(response: AddCardResponse?) {
        val saved = response?.response
        // Anything other than returnCode 1 with a card body counts as failure. The code is shown,
        // or 0 when there was no response.
        if (response == null || response.returnCode != 1 || saved == null) {
            tvError.text = getString(R.string.uif_card_failed, response?.returnCode ?: 0)
            return
        }
        val presenter = getPresenter()!!
        if (card == null) presenter.addCreditCard(saved) else presenter.editCreditCard(saved)
        val result = Intent()
        // The default is set only when asked for and the server returned a token. The token goes
        // back to the caller in EXTRA_DEFAULT_TOKEN.
        if (cbDefaultCard.isChecked && saved.localToken != null) {
            presenter.callSocketSetDefaultCard(JSONObject().put("cardId", saved.localToken))
            result.putExtra(EXTRA_DEFAULT_TOKEN, saved.localToken)
        }
        setResult(Activity.RESULT_OK, result)
        finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onDestroy() {
        closeProgress()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_CARD = "card"
        const val EXTRA_DEFAULT_TOKEN = "defaultToken"
        /**
         * The whole text must match: a month from 01 to 12, a slash, then two digits. A one-digit
         * month fails.
         */
        private val EXPIRY = Regex("(0[1-9]|1[0-2])/\\d{2}")
        /**
         * Three or four digits, nothing else.
         */
        private val CVV = Regex("\\d{3,4}")

        /**
         * Doubles every second digit from the right, subtracting 9 from results over 9, and needs
         * a sum divisible by 10. For "59", reversed "95", the 9 stays and the 5 becomes 10 - 9 =
         * 1; the sum is 10, so it passes.
         */
        private fun luhn(number: String): Boolean = number.reversed().mapIndexed { i, c ->
            val d = c - '0'
            if (i % 2 == 1) (d * 2).let { if (it > 9) it - 9 else it } else d
        }.sum() % 10 == 0
    }
}
