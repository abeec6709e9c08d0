// Stand-in for the CropIwa image-cropping library, which no registry serves: only the members the app calls.
package com.steelkiwi.cropiwa

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.steelkiwi.cropiwa.config.CropIwaSaveConfig
import java.io.IOException
import kotlin.math.hypot
import kotlin.math.min

/**
 * Stand-in for the CropIwa library's crop view: shows the image given to [setImageUri] with a crop
 * area the user drags (and, with dynamic crop, resizes by its bottom-right corner); [crop] saves
 * that area.
 */
class CropIwaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private var bitmap: Bitmap? = null
    private val imageRect = RectF()
    private val cropRect = RectF()
    private var dynamicCrop = false
    private var resizing = false
    private var lastX = 0f
    private var lastY = 0f
    private var saveListener: CropSaveCompleteListener? = null
    private var errorListener: ErrorListener? = null
    private val dimPaint = Paint().apply { color = 0x99000000.toInt() }
    private val framePaint = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 4f
    }

    interface CropSaveCompleteListener {
        fun onCroppedRegionSaved(uri: Uri)
    }

    interface ErrorListener {
        fun onError(e: Throwable)
    }

    inner class OverlayConfig {
        private var dynamic = dynamicCrop

        /** A dynamic crop area can be resized freely; otherwise it is a square. */
        fun setDynamicCrop(enabled: Boolean): OverlayConfig {
            dynamic = enabled
            return this
        }

        fun apply() {
            dynamicCrop = dynamic
            resetCropArea()
        }
    }

    fun configureOverlay() = OverlayConfig()

    fun setCropSaveCompleteListener(listener: CropSaveCompleteListener) {
        saveListener = listener
    }

    fun setErrorListener(listener: ErrorListener) {
        errorListener = listener
    }

    /** Loaded once the view is attached, so listeners set after this call hear of a failure. */
    fun setImageUri(uri: Uri?) {
        post {
            try {
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                context.contentResolver.openInputStream(uri!!)!!.use { BitmapFactory.decodeStream(it, null, bounds) }
                var sample = 1
                while (maxOf(bounds.outWidth, bounds.outHeight) / sample > MAX_SIZE) sample *= 2
                val options = BitmapFactory.Options().apply { inSampleSize = sample }
                bitmap = context.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it, null, options) }
                    ?: throw IOException("Cannot decode $uri")
                fitImage()
            } catch (e: Exception) {
                errorListener?.onError(e)
            }
        }
    }

    /** Writes the chosen area to the config's destination, then tells the save listener. */
    fun crop(config: CropIwaSaveConfig) {
        // In this stub, the crop, the file write and the listener call all run at once on the
        // calling thread; the CropIwa library instead crops in a background task and reports the
        // result afterwards.
        try {
            val source = bitmap ?: throw IllegalStateException("No image to crop")
            val area = if (imageRect.isEmpty) Rect(0, 0, source.width, source.height) else {
                val scale = source.width / imageRect.width()
                Rect(
                    ((cropRect.left - imageRect.left) * scale).toInt().coerceIn(0, source.width - 1),
                    ((cropRect.top - imageRect.top) * scale).toInt().coerceIn(0, source.height - 1),
                    ((cropRect.right - imageRect.left) * scale).toInt().coerceIn(1, source.width),
                    ((cropRect.bottom - imageRect.top) * scale).toInt().coerceIn(1, source.height)
                )
            }
            var result = Bitmap.createBitmap(source, area.left, area.top, area.width(), area.height())
            if (config.width > 0 && config.height > 0) {
                result = Bitmap.createScaledBitmap(result, config.width, config.height, true)
            }
            context.contentResolver.openOutputStream(config.dstUri, "wt")!!.use {
                result.compress(config.compressFormat, config.quality, it)
            }
        } catch (e: Exception) {
            errorListener?.onError(e)
            return
        }
        saveListener?.onCroppedRegionSaved(config.dstUri)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        fitImage()
    }

    private fun fitImage() {
        val source = bitmap ?: return
        val scale = min(width / source.width.toFloat(), height / source.height.toFloat())
        val left = (width - source.width * scale) / 2
        val top = (height - source.height * scale) / 2
        imageRect.set(left, top, left + source.width * scale, top + source.height * scale)
        resetCropArea()
    }

    private fun resetCropArea() {
        if (dynamicCrop) {
            cropRect.set(imageRect)
            cropRect.inset(imageRect.width() / 10, imageRect.height() / 10)
        } else {
            val half = min(imageRect.width(), imageRect.height()) * 0.4f
            cropRect.set(imageRect.centerX() - half, imageRect.centerY() - half, imageRect.centerX() + half, imageRect.centerY() + half)
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val source = bitmap ?: return
        canvas.drawBitmap(source, null, imageRect, null)
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, cropRect.top, dimPaint)
        canvas.drawRect(imageRect.left, cropRect.bottom, imageRect.right, imageRect.bottom, dimPaint)
        canvas.drawRect(imageRect.left, cropRect.top, cropRect.left, cropRect.bottom, dimPaint)
        canvas.drawRect(cropRect.right, cropRect.top, imageRect.right, cropRect.bottom, dimPaint)
        canvas.drawRect(cropRect, framePaint)
    }

    /**
     * In this stub, touches only move the crop area or resize it from its corner; the CropIwa
     * library also lets the user pan and pinch-zoom the image itself.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                resizing = dynamicCrop && hypot(event.x - cropRect.right, event.y - cropRect.bottom) < TOUCH_SLOP
                if (!resizing && !cropRect.contains(event.x, event.y)) return false
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.x - lastX
                val dy = event.y - lastY
                if (resizing) {
                    cropRect.right = (cropRect.right + dx).coerceAtMost(imageRect.right).coerceAtLeast(cropRect.left + TOUCH_SLOP)
                    cropRect.bottom = (cropRect.bottom + dy).coerceAtMost(imageRect.bottom).coerceAtLeast(cropRect.top + TOUCH_SLOP)
                } else {
                    cropRect.offset(
                        dx.coerceAtMost(imageRect.right - cropRect.right).coerceAtLeast(imageRect.left - cropRect.left),
                        dy.coerceAtMost(imageRect.bottom - cropRect.bottom).coerceAtLeast(imageRect.top - cropRect.top)
                    )
                }
                invalidate()
            }
        }
        lastX = event.x
        lastY = event.y
        return true
    }

    private companion object {
        const val MAX_SIZE = 2048
        const val TOUCH_SLOP = 48f
    }
}
