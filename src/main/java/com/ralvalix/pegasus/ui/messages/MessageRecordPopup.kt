/*
 * Shows a white popup pinned to the bottom of rootView, sized to the soft keyboard, that holds a
 * voice-message recorder with record, send and delete buttons and an elapsed-time label.
 * setSizeForSoftKeyboard must be called to start keyboard detection; it resizes the popup and, if
 * showAtBottomPending ran while the keyboard was closed, shows the popup once a keyboard appears.
 * Tapping record starts a 60-second countdown that shows time counting up and reveals send and
 * delete. Either of those calls its listener, cancels the timer and restores the idle layout.
 * isRecording and mDownTimer are shared by the click handlers, initView and resetView.
 */
package com.ralvalix.pegasus.ui.messages

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.CountDownTimer
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.util.addOnClick
import com.ralvalix.pegasus.util.getColors
import com.ralvalix.pegasus.util.gone
import com.ralvalix.pegasus.util.visibility

import org.apache.commons.lang3.time.DurationFormatUtils

/**
 * The three lambdas are callbacks for the record, send and delete buttons; each is always passed
 * an empty string.
 */
class MessageRecordPopup(
    private val rootView: View,
    private val listenerRecord: (String) -> Unit,
    private val listenerSend: (String) -> Unit,
    private val listenerDelete: (String) -> Unit
) : PopupWindow(rootView.context), ViewPager.OnPageChangeListener {
    /**
     * Notified from the global layout listener in setSizeForSoftKeyboard when a keyboard is
     * detected or absent.
     */
    interface OnSoftKeyboardOpenCloseListener {
        fun onKeyboardOpen(keyBoardHeight: Int)
        fun onKeyboardClose()
    }

    private var mDownTimer: CountDownTimer? = null
    private var isRecording = false

    private val mContext: Context = rootView.context
    private var keyBoardHeight = 0
    /**
     * Set by showAtBottomPending while no keyboard is open, and cleared once the layout listener
     * has shown the popup.
     */
    private var pendingOpen: Boolean? = false
    var isKeyBoardOpen = false
    private var onSoftKeyboardOpenCloseListener: OnSoftKeyboardOpenCloseListener? = null
    private lateinit var btnDelete: ImageView
    private lateinit var btnSend: ImageView
    private lateinit var btnRecord: ImageView
    private lateinit var tvDelete: TextView
    private lateinit var tvSend: TextView
    private lateinit var tvTime: TextView

    /**
     * Full display height in pixels, used as the reference height with no keyboard shown.
     */
    private val usableScreenHeight: Int
        get() {
            val metrics = DisplayMetrics()
            mContext.getSystemService(Context.WINDOW_SERVICE).run {
                this as WindowManager
                val display = defaultDisplay
                display?.getMetrics(metrics)
            }

            return metrics.heightPixels
        }

    fun setOnSoftKeyboardOpenCloseListener(onSoftKeyboardOpenCloseListener: OnSoftKeyboardOpenCloseListener) {
        this.onSoftKeyboardOpenCloseListener = onSoftKeyboardOpenCloseListener
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    override fun onPageSelected(position: Int) {
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    init {
        contentView = createCustomView()
        softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
        // Until a keyboard is measured, width fills the parent and height comes from the
        // keyboard_height dimension; setSizeForSoftKeyboard replaces both.
        setSize(
            WindowManager.LayoutParams.MATCH_PARENT,
            mContext.resources.getDimension(R.dimen.keyboard_height).toInt()
        )
        setBackgroundDrawable(ColorDrawable(Color.WHITE))
    }

    fun showAtBottom() {
        showAtLocation(rootView, Gravity.BOTTOM, 0, 0)
    }

    /**
     * Showing immediately only when a keyboard is already measured keeps the popup from opening at
     * the default dimension height; otherwise the next keyboard layout pass opens it.
     */
    fun showAtBottomPending() {
        if (isKeyBoardOpen) {
            showAtBottom()
        } else {
            pendingOpen = true
        }
    }

    /**
     * The listener is added to rootView's tree and runs on every layout pass, so keyboard state is
     * re-evaluated each time the window resizes.
     */
    fun setSizeForSoftKeyboard() {
        rootView.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val r = Rect()
                val screenSize = Point()
                val wm = mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                wm.defaultDisplay.getSize(screenSize)
                rootView.getWindowVisibleDisplayFrame(r)
                val usableHeightSansKeyboard = usableScreenHeight
                // Example: display height 2000 and a visible frame from 0 to 1200 give a
                // difference of 800, which passes the threshold below.
                val heightDifference = usableHeightSansKeyboard - (r.bottom - r.top)
                if (heightDifference > 100) { // if more than 100 pixels, its probably a keyboard...
                    // With a screen height of 2000 and a visible bottom of 1200, the popup height
                    // becomes 800, matching the keyboard area it covers.
                    keyBoardHeight = screenSize.y - r.bottom
                    setSize(WindowManager.LayoutParams.MATCH_PARENT, keyBoardHeight)
                    // onKeyboardOpen fires only on the closed-to-open transition, while
                    // onKeyboardClose below fires on every layout pass without a keyboard.
                    if (!isKeyBoardOpen && onSoftKeyboardOpenCloseListener != null) {
                        onSoftKeyboardOpenCloseListener?.onKeyboardOpen(keyBoardHeight)
                    }
                    isKeyBoardOpen = true
                    // The pending show happens after the size is set above, so the popup opens at
                    // the measured keyboard height.
                    if (pendingOpen!!) {
                        showAtBottom()
                        pendingOpen = false
                    }
                } else {
                    isKeyBoardOpen = false
                    if (onSoftKeyboardOpenCloseListener != null) {
                        onSoftKeyboardOpenCloseListener?.onKeyboardClose()
                    }
                }
            }
        })
    }

    private fun setSize(width: Int, height: Int) {
        setWidth(width)
        setHeight(height)
    }

    @SuppressLint("InflateParams")
    private fun createCustomView(): View {
        val inflater: LayoutInflater =
            mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Child views are looked up right after inflation, so every lateinit view field is set
        // before the constructor finishes.
        val customView: View = inflater.inflate(R.layout.messages_record_view, null, false)
        //getting id
        btnDelete = customView.findViewById(R.id.imvDelete)!!
        btnSend = customView.findViewById(com.apptaxi.pax.R.id.imvSend)!!
        btnRecord = customView.findViewById(R.id.imvRecord)!!
        tvDelete = customView.findViewById(R.id.tvDelete)!!
        tvSend = customView.findViewById(R.id.tvSend)!!
        tvTime = customView.findViewById(com.apptaxi.pax.R.id.tvTime)!!

        // Delete and send share the same cleanup: call the listener, stop the timer and return to
        // the idle layout via initView.
        addOnClick(btnDelete) {
            listenerDelete("")
            mDownTimer?.cancel()
            initView()
        }

        addOnClick(btnSend) {
            listenerSend("")
            mDownTimer?.cancel()
            initView()
        }

        // Ignored while already recording, so repeated taps do not restart the timer or call
        // listenerRecord again.
        addOnClick(btnRecord) {
            if (!isRecording) {
                listenerRecord("")
                resetView()
                startCountDown()
                // Flipped after resetView, so resetView still sees false and switches to the
                // recording layout.
                isRecording = !isRecording
            }

        }

        return customView
    }

    /**
     * Public so callers can reset the recorder; it also clears isRecording, so the next record tap
     * works again.
     */
    fun initView(){
        gone(btnDelete)
        gone(btnSend)
        gone(tvDelete)
        gone(tvSend)
        tvTime.text = mContext.getText(R.string.record)
        tvTime.setTextColor(getColors(mContext, R.color.red_drop))
        btnRecord.setImageResource(R.drawable.ic_recorder)
        mDownTimer?.cancel()
        isRecording = false
    }

    /**
     * Chooses the layout from the current isRecording value: true restores idle, false shows send,
     * delete and the blue timer.
     */
    private fun resetView() {
        if (isRecording) {
            gone(btnDelete)
            gone(btnSend)
            gone(tvDelete)
            gone(tvSend)
            tvTime.text = mContext.getString(R.string.record)
            tvTime.setTextColor(getColors(mContext, R.color.red_drop))
            btnRecord.setImageResource(R.drawable.ic_recorder)
        } else {
            visibility(btnDelete)
            visibility(btnSend)
            visibility(tvDelete)
            visibility(tvSend)
            tvTime.setTextColor(getColors(mContext, R.color.app_blue))
            btnRecord.setImageResource(R.drawable.ic_recording)

        }
    }

    private fun startCountDown() {
        // Counts down 60 seconds with a tick each second; onFinish does nothing, so the label
        // stays at the last tick.
        mDownTimer = object : CountDownTimer(60 * 1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Elapsed time is the total minus what remains, e.g. 45000 ms remaining gives
                // 15000 ms, shown as 00:15.
                val timeString = DurationFormatUtils.formatDuration(
                    60 * 1000 - millisUntilFinished,
                    "mm:ss"
                )
                tvTime.text = timeString
            }

            override fun onFinish() {}
        }.start()
    }
}
