/*
 * Lists the passenger's emergency contacts from EmergencyViewModel and opens EmergencyAddActivity,
 * either empty to add a contact or with the tapped contact as an extra to edit it. Each onResume
 * clears the message and reloads the list, so it is current after returning from the add screen.
 * The observer rebuilds the adapter each time and keeps the list in contacts so that clicks can
 * look up the contact.
 */
package com.ralvalix.pegasus.ui.emergency

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import androidx.lifecycle.Observer
import com.ralvalix.pegasus.AppActivity2
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.data.model.EmergencyContact
import com.ralvalix.pegasus.ui.emergency.add.EmergencyAddActivity
import com.ralvalix.pegasus.util.addOnClick
import com.ralvalix.pegasus.util.bindLoading
import kotlinx.android.synthetic.main.emergency_act.*

/** The emergency contacts: a tap edits one, the button adds one. */
class EmergencyActivity : AppActivity2<EmergencyViewModel>() {
    // Same order as the adapter rows, so a click position indexes it directly.
    private var contacts: List<EmergencyContact> = emptyList()

    override fun getViewModel(): Class<EmergencyViewModel> = EmergencyViewModel::class.java
    override fun getDefaultLayout(): Int = R.layout.emergency_act

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val presenter = getPresenter()!!
        bindLoading(presenter, tvEmergencyMessage)
        presenter.contactsObserver.observe(this, Observer { list ->
            contacts = list.orEmpty()
            lvEmergency.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, contacts.map {
                getString(R.string.uig_contact_item, it.name ?: "", it.phone?.country ?: "", it.phone?.number ?: "")
            })
            // Only a delivered empty list shows the no-contact text; a null list empties the view
            // but leaves the message set by bindLoading in place.
            if (list?.isEmpty() == true) tvEmergencyMessage.setText(R.string.uig_no_contact)
        })
        lvEmergency.setOnItemClickListener { _, _, position, _ ->
            startActivity(Intent(this, EmergencyAddActivity::class.java).putExtra(EmergencyAddActivity.EXTRA_CONTACT, contacts[position]))
        }
        btnEmergencyAdd.addOnClick { startActivity(Intent(this, EmergencyAddActivity::class.java)) }
    }

    override fun onResume() {
        super.onResume()
        tvEmergencyMessage.text = ""
        getPresenter()!!.getContacts()
    }
}
