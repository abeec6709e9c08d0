/*
 * Edits one emergency contact: its name, country, number and auto-alert flag. A contact passed in
 * the intent switches the screen to edit mode and shows a delete button. The view model drives the
 * screen through observers. currentView toggles between the form and a searchable country list.
 * countryObserver holds the chosen country, which both the button text and save() read. The save
 * and delete results either close the screen or show an error. save() checks the input, then
 * creates a new contact or updates the one passed in.
 */
package com.ralvalix.pegasus.ui.emergency.add

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.Observer
import com.mivitra.lib.library.Country
import com.ralvalix.pegasus.AppActivity2
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.data.model.EmergencyContact
import com.ralvalix.pegasus.data.model.user.PhoneFormat
import com.ralvalix.pegasus.util.addOnClick
import com.ralvalix.pegasus.util.bindLoading
import com.ralvalix.pegasus.util.visibility
import kotlinx.android.synthetic.main.emergency_add_act.*

/** Adds an emergency contact, or edits or deletes the one passed in [EXTRA_CONTACT]. */
class EmergencyAddActivity : AppActivity2<EmergencyAddViewModel>() {
    private var countries: List<Country> = emptyList()
    // Null means a new contact is being added; otherwise this is the contact being edited, whose
    // fields save() overwrites.
    private var contact: EmergencyContact? = null

    override fun getViewModel(): Class<EmergencyAddViewModel> = EmergencyAddViewModel::class.java
    override fun getDefaultLayout(): Int = R.layout.emergency_add_act

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val presenter = getPresenter()!!
        contact = intent.getSerializableExtra(EXTRA_CONTACT) as? EmergencyContact
        bindLoading(presenter, tvEmergencyAddMessage)
        presenter.currentView.observe(this, Observer {
            // A value of 1 shows the country list and hides the form; any other value shows the
            // form.
            llEmergencyCountries.visibility = if (it == 1) View.VISIBLE else View.GONE
            llEmergencyForm.visibility = if (it == 1) View.GONE else View.VISIBLE
        })
        presenter.countriesObserver.observe(this, Observer { list ->
            countries = list.orEmpty()
            lvEmergencyCountry.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1,
                    countries.map { getString(R.string.uig_country_item, it.mName, it.mCountryCode) })
        })
        presenter.countryObserver.observe(this, Observer { country ->
            btnEmergencyCountry.text = country?.let { "${it.mCountryISO} +${it.mCountryCode}" } ?: ""
        })
        // A non-null edited country becomes the selected one, so the button text and save() pick
        // it up.
        presenter.countryEdit.observe(this, Observer { it?.let { country -> presenter.countryObserver.value = country } })
        presenter.saveContactSuccess.observe(this, Observer { finish() })
        presenter.saveContactFailure.observe(this, Observer { it?.let { id -> tvEmergencyAddMessage.setText(id) } })
        presenter.deleteContactSuccess.observe(this, Observer { finish() })
        presenter.deleteContactFailure.observe(this, Observer { tvEmergencyAddMessage.setText(R.string.error_server_unavailable) })

        lvEmergencyCountry.setOnItemClickListener { _, _, position, _ -> presenter.onCountryClick(countries[position]) }
        svEmergencyCountry.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean = false
            override fun onQueryTextChange(newText: String?): Boolean {
                presenter.onQueryTextChange(newText ?: "")
                return true
            }
        })
        btnEmergencyCountry.addOnClick { presenter.showCountriesView() }
        btnEmergencySave.addOnClick { save() }
        // Deleting needs a server id; for a contact without _id the tap does nothing.
        btnEmergencyDelete.addOnClick { contact?._id?.let { presenter.deleteContact(it) } }
        contact?.let {
            btnEmergencyDelete.visibility()
            // The form is filled only on first creation, so input restored after a recreation is
            // not overwritten.
            if (savedInstanceState == null) {
                edtEmergencyName.setText(it.name)
                edtEmergencyPhone.setText(it.phone?.number)
                cbEmergencyAutoAlert.isChecked = it.autoAlert
                presenter.loadCountries(this, it.phone?.country)
            }
        }
    }

    private fun save() {
        val presenter = getPresenter()!!
        val country = presenter.countryObserver.value
        // Keeps digits only: "+1 (555) 010-99" becomes "155501099".
        val number = edtEmergencyPhone.text.toString().replace("[^0-9]".toRegex(), "")
        val name = edtEmergencyName.text.toString().trim()
        // The phone is checked before the name, so when both are missing the phone error shows.
        when {
            country == null || number.isEmpty() -> tvEmergencyAddMessage.setText(R.string.error_phone_number_invalid)
            name.isEmpty() -> tvEmergencyAddMessage.setText(R.string.uig_enter_name)
            else -> {
                tvEmergencyAddMessage.text = ""
                val phone = PhoneFormat(country.mCountryISO ?: "", number)
                val editing = contact
                if (editing == null) {
                    presenter.saveContact(phone, name, cbEmergencyAutoAlert.isChecked)
                } else {
                    editing.phone = phone
                    editing.name = name
                    editing.autoAlert = cbEmergencyAutoAlert.isChecked
                    presenter.updateContact(editing)
                }
            }
        }
    }

    companion object {
        const val EXTRA_CONTACT = "contact"
    }
}
