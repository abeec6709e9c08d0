/*
 * Shows template messages in a popup the size of the soft keyboard; a tap hands the template to
 * the listener and dismisses the popup. setSizeForSoftKeyboard watches the root view's layout to
 * tell whether the keyboard is up. When it is, the watcher resizes the popup to the keyboard's
 * height and informs the open/close listener. showAtBottomPending depends on that watcher to show
 * the popup once the keyboard opens, so setSizeForSoftKeyboard must have been called first.
 */
package com.ralvalix.pegasus.ui.messages

import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.PopupWindow
import com.ralvalix.pegasus.R

/** Keyboard-height popup listing the template messages; a tap sends the template and closes it. */
class MessageTempPopup(
    private val rootView: View,
    templates: ArrayList<String>,
    private val listener: (String) -> Unit
) : PopupWindow(rootView.context) {
    interface OnSoftKeyboardOpenCloseListener {
        fun onKeyboardOpen(keyBoardHeight: Int)
        fun onKeyboardClose()
    }

    private val mContext: Context = rootView.context
    private var keyBoardOpen = false
    /**
     * Set by showAtBottomPending while the keyboard is down; the layout watcher shows the popup
     * and then clears it.
     */
    private var pendingOpen = false
    private var onSoftKeyboardOpenCloseListener: OnSoftKeyboardOpenCloseListener? = null

    init {
        val list = LayoutInflater.from(mContext).inflate(R.layout.messages_temp_view, null, false) as ListView
        list.adapter = ArrayAdapter(mContext, android.R.layout.simple_list_item_1, templates)
        list.setOnItemClickListener { _, _, position, _ ->
            listener(templates[position])
            dismiss()
        }
        contentView = list
        softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
        width = WindowManager.LayoutParams.MATCH_PARENT
        // Starting height, used until the keyboard is measured.
        height = mContext.resources.getDimension(R.dimen.keyboard_height).toInt()
        setBackgroundDrawable(ColorDrawable(Color.WHITE))
    }

    fun isKeyBoardOpen(): Boolean = keyBoardOpen

    fun setOnSoftKeyboardOpenCloseListener(listener: OnSoftKeyboardOpenCloseListener) {
        onSoftKeyboardOpenCloseListener = listener
    }

    fun showAtBottom() {
        showAtLocation(rootView, Gravity.BOTTOM, 0, 0)
    }

    /** Shows the popup now if the keyboard is open, else as soon as it opens. */
    fun showAtBottomPending() {
        if (keyBoardOpen) showAtBottom() else pendingOpen = true
    }

    fun setSizeForSoftKeyboard() {
        // Each call adds another listener; none is removed here.
        rootView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val r = Rect()
                val screenSize = Point()
                val metrics = DisplayMetrics()
                val wm = mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                wm.defaultDisplay.getSize(screenSize)
                wm.defaultDisplay.getMetrics(metrics)
                rootView.getWindowVisibleDisplayFrame(r)
                // A gap of more than 100 px between the display height and the visible frame is
                // taken to be the keyboard. With a 1920 px display and a frame from 0 to 1100, the
                // gap is 820, so the keyboard counts as open; on a 1920 px screen the height
                // becomes 820.
                if (metrics.heightPixels - (r.bottom - r.top) > 100) {
                    height = screenSize.y - r.bottom
                    // onKeyboardOpen fires only on the change from closed to open, while
                    // onKeyboardClose fires on every layout pass with the keyboard down.
                    if (!keyBoardOpen) onSoftKeyboardOpenCloseListener?.onKeyboardOpen(height)
                    keyBoardOpen = true
                    if (pendingOpen) {
                        showAtBottom()
                        pendingOpen = false
                    }
                } else {
                    keyBoardOpen = false
                    onSoftKeyboardOpenCloseListener?.onKeyboardClose()
                }
            }
        })
    }
}
