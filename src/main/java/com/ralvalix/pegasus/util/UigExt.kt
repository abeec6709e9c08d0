package com.ralvalix.pegasus.util

import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.ralvalix.pegasus.AppViewModel
import com.ralvalix.pegasus.R

/** Shows the loading dialog while [presenter] loads, and a server error in [message] when it fails. */
fun AppCompatActivity.bindLoading(presenter: AppViewModel, message: TextView) {
    presenter.loader.observe(this, Observer { if (it == true) showProgress() else closeProgress() })
    presenter.error.observe(this, Observer {
        closeProgress()
        message.setText(R.string.error_server_unavailable)
    })
}
