/*
 * Builds the inbox screen by hand: a list of rows with checkboxes, paged PAGE_SIZE at a time, and
 * a detail pane for one message. On start it opens an injected notification, or the detail for an
 * injected content id, or else the first page. After that, the list observer appends or replaces
 * rows depending on the recorded start offset, and a successful delete reloads from the start.
 * items holds every loaded row and selected holds the checked ones; showList redraws all rows from
 * them each time.
 */
package com.ralvalix.pegasus.ui.notification

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.ralvalix.pegasus.AppFragment2
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.data.model.Notification
import com.ralvalix.pegasus.util.DateUtils
import com.ralvalix.pegasus.util.addOnClick
import com.ralvalix.pegasus.util.bindLoading
import com.ralvalix.pegasus.util.gone
import com.ralvalix.pegasus.util.visibility
import kotlinx.android.synthetic.main.notification_frag.*
import javax.inject.Inject

/** The inbox: pages of messages, open one, delete the selected ones. */
class NotificationFragment : AppFragment2<NotificationViewModel>() {
    @set:Inject
    var notification: Notification? = null
    @set:Inject
    var inboxContentId: String? = null

    /**
     * Every row loaded so far, across pages, in arrival order.
     */
    private val items = ArrayList<Notification>()
    /**
     * The checked rows; cleared only when page 0 is reloaded.
     */
    private val selected = LinkedHashSet<Notification>()
    /**
     * Start offset of the last request; 0 means the next answer replaces the list.
     */
    private var from = 0

    override fun getDefaultLayout(): Int = R.layout.notification_frag

    override fun back(): Boolean = presenter!!.back()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val presenter = presenter!!
        (requireActivity() as AppCompatActivity).bindLoading(presenter, tvInboxMessage)
        presenter.listNotifyObservable.observe(viewLifecycleOwner, Observer { list ->
            if (list == null) {
                tvInboxMessage.setText(R.string.error_server_unavailable)
                return@Observer
            }
            if (from == 0) {
                items.clear()
                selected.clear()
            }
            items.addAll(list)
            // A full page means there may be more. If load(0) returns 20 rows, the more button
            // shows; if load(20) then returns 7, there are 27 rows and the button hides.
            showList(list.size == PAGE_SIZE)
        })
        presenter.deletedNotifyObservable.observe(viewLifecycleOwner, Observer {
            // Success reloads from offset 0, which also clears the selection.
            if (it == true) load(0) else tvInboxMessage.setText(R.string.uig_inbox_delete_failed)
        })
        presenter.inboxDetailObservable.observe(viewLifecycleOwner, Observer { detail ->
            if (detail == null) {
                tvInboxMessage.setText(R.string.error_server_unavailable)
                return@Observer
            }
            tvInboxTitle.text = detail.title ?: ""
            tvInboxContent.text = detail.content ?: ""
            llInboxList.gone()
            llInboxDetail.visibility()
        })
        presenter.hideKeyboardObservable.observe(viewLifecycleOwner, Observer {
            (requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .hideSoftInputFromWindow(view.windowToken, 0)
        })
        btnInboxMore.addOnClick { load(items.size) }
        btnInboxDelete.addOnClick {
            if (selected.isNotEmpty()) {
                // Rows without an _id or contentId are left out of that id list.
                presenter.deleteNotification(ArrayList(selected.mapNotNull { it._id }), ArrayList(selected.mapNotNull { it.contentId }))
            }
        }
        // Only on first creation does the fragment act on the injected values or load a page.
        if (savedInstanceState != null) return
        val pushed = notification
        val contentId = inboxContentId
        when {
            pushed != null -> open(pushed)
            contentId != null -> {
                presenter.currentView = NotificationViewModel.INBOX_DETAIL
                presenter.getInboxDetail(contentId)
            }
            else -> load(0)
        }
    }

    private fun load(start: Int) {
        from = start
        tvInboxMessage.text = ""
        presenter!!.getListNotification(start, PAGE_SIZE, true)
    }

    private fun open(item: Notification) {
        val presenter = presenter!!
        presenter.currentView = NotificationViewModel.INBOX_DETAIL
        (item.contentId ?: item._id)?.let { presenter.getInboxDetail(it) }
        if (!item.read) {
            // The item is marked read locally first, so the next redraw shows it without bold, and
            // it is reported to the server only once.
            item.read = true
            presenter.readNotification(item)
        }
    }

    private fun showList(more: Boolean) {
        val is24h = presenter!!.is24h()
        llInboxDetail.gone()
        llInboxList.visibility()
        btnInboxMore.visibility = if (more) View.VISIBLE else View.GONE
        tvInboxMessage.text = if (items.isEmpty()) getString(R.string.uig_no_inbox) else ""
        // All rows are rebuilt, and each checkbox takes its state from selected, so selections
        // survive paging.
        llInboxItems.removeAllViews()
        items.forEach { item ->
            val row = LinearLayout(requireContext())
            row.addView(CheckBox(requireContext()).apply {
                isChecked = item in selected
                setOnCheckedChangeListener { _, checked -> if (checked) selected.add(item) else selected.remove(item) }
            })
            row.addView(TextView(requireContext()).apply {
                text = getString(R.string.uig_inbox_item, item.title ?: "",
                        item.createdDate?.let { DateUtils.formatDateInBox(it, is24h) } ?: "")
                textSize = 16f
                setPadding(16, 24, 16, 24)
                if (!item.read) setTypeface(typeface, Typeface.BOLD)
                addOnClick { open(item) }
            })
            llInboxItems.addView(row)
        }
    }

    companion object {
        private const val PAGE_SIZE = 20
    }
}
