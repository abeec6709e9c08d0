/*
 * Lists the passenger's promo codes and adds a new one by code, with progress and messages driven
 * by PromoViewModel observables. A successful add clears the input and shows the added code in the
 * primary colour; a failure shows the response's message in the error colour.
 */
package com.ralvalix.pegasus.ui.promo

import android.os.Bundle
import android.widget.ArrayAdapter
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.ralvalix.pegasus.AppActivity2
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.util.addOnClick
import com.ralvalix.pegasus.util.closeProgress
import com.ralvalix.pegasus.util.showProgress
import kotlinx.android.synthetic.main.promo_act.*

class PromoActivity : AppActivity2<PromoViewModel>() {
    override fun getViewModel(): Class<PromoViewModel> = PromoViewModel::class.java
    override fun getDefaultLayout(): Int = R.layout.promo_act

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.uie_menu_promo)
        val presenter = getPresenter()!!
        // true shows the progress dialog, and false or null closes it.
        presenter.loader.observe(this, Observer { if (it == true) showProgress() else closeProgress() })
        // Any loading error shows the connection message.
        presenter.error.observe(this, Observer { tvPromoMessage.setText(R.string.error_connection) })
        presenter.listPromoObservable.observe(this, Observer { list ->
            lvPromo.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1,
                    list.orEmpty().map { getString(R.string.uie_promo_item, it.promotionCode, it.allValue) })
        })
        presenter.addPromoObservable.observe(this, Observer { response ->
            val added = response.returnCode == 1
            tvPromoMessage.setTextColor(ContextCompat.getColor(this, if (added) R.color.colorPrimary else R.color.uie_error))
            tvPromoMessage.text = if (added) {
                edtPromoCode.setText("")
                getString(R.string.uie_promo_added, response.response?.promotionCode ?: "")
            } else {
                // On failure, messageCode is used as a string resource id and formatted with the
                // promo value, or an empty string.
                getString(response.messageCode, response.response?.allValue ?: "")
            }
        })
        btnAddPromo.addOnClick {
            val code = edtPromoCode.text.toString().trim()
            // Blank input is ignored.
            if (code.isNotEmpty()) presenter.addPromoCode(code)
        }
    }

    override fun onDestroy() {
        closeProgress()
        super.onDestroy()
    }
}
