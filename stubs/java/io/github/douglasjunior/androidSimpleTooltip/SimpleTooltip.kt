// Stand-in for the SimpleTooltip library, which no registry serves: only the members the app calls.
package io.github.douglasjunior.androidSimpleTooltip

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

/**
 * Stand-in for the SimpleTooltip library: a popup with the given content and an arrow, shown above
 * (Gravity.TOP) or below its anchor; a touch outside it dismisses it.
 */
class SimpleTooltip private constructor(private val builder: Builder) {
    private val popup: PopupWindow

    init {
        val context = builder.context
        val content = LayoutInflater.from(context).inflate(builder.contentLayout, null)
        (content as? TextView)?.text = builder.text
        val arrow = ArrowView(context, builder.arrowColor, builder.gravity == Gravity.TOP)
        val size = (12 * context.resources.displayMetrics.density).toInt()
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            val arrowParams = LinearLayout.LayoutParams(size * 2, size)
            if (builder.gravity == Gravity.TOP) {
                addView(content)
                addView(arrow, arrowParams)
            } else {
                addView(arrow, arrowParams)
                addView(content)
            }
        }
        popup = PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            isOutsideTouchable = true
            if (builder.animated) animationStyle = android.R.style.Animation_Dialog
        }
    }

    val isShowing: Boolean
        get() = popup.isShowing

    fun show() {
        val anchor = builder.anchorView ?: return
        anchor.post {
            if (!anchor.isAttachedToWindow || popup.isShowing) return@post
            val view = popup.contentView
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            val location = IntArray(2)
            anchor.getLocationInWindow(location)
            val x = location[0] + anchor.width / 2 - view.measuredWidth / 2
            // Any gravity other than TOP places the popup below the anchor, whereas the library
            // also places it to the side or centered for START, END and CENTER.
            val y = if (builder.gravity == Gravity.TOP) location[1] - view.measuredHeight else location[1] + anchor.height
            popup.showAtLocation(anchor, Gravity.NO_GRAVITY, maxOf(0, x), maxOf(0, y))
        }
    }

    fun dismiss() {
        popup.dismiss()
    }

    private class ArrowView(context: Context, color: Int, private val pointsDown: Boolean) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
        private val path = Path()

        override fun onDraw(canvas: Canvas) {
            val w = width.toFloat()
            val h = height.toFloat()
            path.reset()
            if (pointsDown) {
                path.moveTo(0f, 0f); path.lineTo(w, 0f); path.lineTo(w / 2, h)
            } else {
                path.moveTo(0f, h); path.lineTo(w, h); path.lineTo(w / 2, 0f)
            }
            path.close()
            canvas.drawPath(path, paint)
        }
    }

    class Builder(internal val context: Context) {
        internal var anchorView: View? = null
        internal var text: CharSequence = ""
        internal var contentLayout = android.R.layout.simple_list_item_1
        internal var gravity = Gravity.BOTTOM
        internal var arrowColor = Color.BLACK
        internal var animated = false

        fun anchorView(view: View): Builder {
            anchorView = view
            return this
        }

        fun text(text: CharSequence): Builder {
            this.text = text
            return this
        }

        /** A layout whose root is the TextView that shows the text. */
        fun contentView(layout: Int): Builder {
            contentLayout = layout
            return this
        }

        fun gravity(gravity: Int): Builder {
            this.gravity = gravity
            return this
        }

        fun arrowColor(color: Int): Builder {
            arrowColor = color
            return this
        }

        fun animated(animated: Boolean): Builder {
            this.animated = animated
            return this
        }

        /** The overlay is never drawn (see [transparentOverlay]), so its offset has no effect. */
        fun overlayOffset(offset: Float): Builder = this

        /** The overlay is always transparent: only the outside touch that dismisses remains. */
        fun transparentOverlay(transparent: Boolean): Builder = this

        /**
         * This stub builds without an anchor view, and show() then does nothing, unlike the
         * library, whose build() throws IllegalArgumentException when no anchor is set.
         */
        fun build() = SimpleTooltip(this)
    }
}
