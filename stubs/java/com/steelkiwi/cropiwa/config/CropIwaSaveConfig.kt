// Stand-in for the CropIwa image-cropping library, which no registry serves: only the members the app calls.
package com.steelkiwi.cropiwa.config

import android.graphics.Bitmap
import android.net.Uri

/** Stand-in for the CropIwa library's save settings: where a crop is written, in which format and size. */
class CropIwaSaveConfig private constructor(
    val dstUri: Uri,
    val compressFormat: Bitmap.CompressFormat,
    val quality: Int,
    val width: Int,
    val height: Int
) {
    class Builder(private val dstUri: Uri) {
        private var format = Bitmap.CompressFormat.JPEG
        private var quality = 90
        private var width = 0
        private var height = 0

        fun setCompressFormat(format: Bitmap.CompressFormat): Builder {
            this.format = format
            return this
        }

        fun setQuality(quality: Int): Builder {
            this.quality = quality
            return this
        }

        /** The saved image is scaled to this size; without it the cropped area keeps its own. */
        fun setSize(width: Int, height: Int): Builder {
            this.width = width
            this.height = height
            return this
        }

        fun build() = CropIwaSaveConfig(dstUri, format, quality, width, height)
    }
}
