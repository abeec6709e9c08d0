/*
 * Hosts an image crop screen: the caller's image is loaded into a crop view, and tapping Done
 * saves the crop as JPEG into a new cache file. In note mode the crop is free-sized at the current
 * quality; otherwise it is 70×70. After each save, the listener checks the file size and crops
 * again at lower quality until the file is 2 MB or less or quality reaches 20. It then returns the
 * Uri and the file path as the result, and any crop view error just closes the screen.
 */
package com.ralvalix.pegasus.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider

import com.ralvalix.pegasus.R
import com.steelkiwi.cropiwa.CropIwaView
import com.steelkiwi.cropiwa.config.CropIwaSaveConfig

import java.io.File

class CropActivity : AppCompatActivity() {
    private lateinit var uri: Uri
    private var fromNote = false
    /**
     * Current JPEG quality, lowered in steps of 10 by the save listener and read by the note-mode
     * crop and by every re-crop.
     */
    private var quality = 100

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.crop_activity)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val image = intent.getParcelableExtra<Uri>(EXTRA_URI)
        val file = createFile(this)
        // The output file is chosen once in onCreate, so every re-crop overwrites the same file
        // that is measured and returned.
        uri = createNewEmptyFile(this, file)
        fromNote = intent.getBooleanExtra("fromNote", false)

        // Only note mode turns on dynamic crop in the overlay; otherwise the overlay keeps its
        // default settings.
        if (fromNote)
            findViewById<CropIwaView>(R.id.crop_view).configureOverlay()
                .setDynamicCrop(true)
                .apply()

        findViewById<CropIwaView>(R.id.crop_view).setImageUri(image)
        findViewById<CropIwaView>(R.id.crop_view).setCropSaveCompleteListener(object : CropIwaView.CropSaveCompleteListener {
            override fun onCroppedRegionSaved(uri: Uri) {
                // Re-crop with lower quality while the output exceeds 2 MB
                val mb = file.length() / (1024) / (1024.0f)
                // Starting from 100, this allows at most eight re-crops, and it stops once quality
                // is 20 even if the file is still above 2 MB.
                if (mb > 2 && quality > 20) {
                    quality -= 10
                    findViewById<CropIwaView>(R.id.crop_view).crop(
                        CropIwaSaveConfig.Builder(this@CropActivity.uri)
                            .setCompressFormat(Bitmap.CompressFormat.JPEG)
                            .setQuality(quality)
                            .build())
                    return
                }
                closeMessage()
                val returnIntent = Intent()
                // This uri is the listener's parameter, the location the crop view reports, not
                // the field of the same name.
                returnIntent.putExtra("data", uri)
                returnIntent.putExtra("file", file.absolutePath)
                setResult(Activity.RESULT_OK, returnIntent)
                finish()
            }
        })
        findViewById<CropIwaView>(R.id.crop_view).setErrorListener(object : CropIwaView.ErrorListener {
            override fun onError(e: Throwable) {
                finish()
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.action_done, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.actionDone) {
            showProgress(this)
            if (fromNote)
                findViewById<CropIwaView>(R.id.crop_view).crop(
                    CropIwaSaveConfig.Builder(uri)
                        .setCompressFormat(Bitmap.CompressFormat.JPEG)
                        .setQuality(quality)
                        .build())
            else
                findViewById<CropIwaView>(R.id.crop_view).crop(
                    CropIwaSaveConfig.Builder(uri)
                        .setCompressFormat(Bitmap.CompressFormat.JPEG)
                        .setSize(70, 70)
                        .setQuality(80)
                        .build())
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * Used only as the extra's key, linking callingIntent with the read in onCreate.
         */
        private const val EXTRA_URI = "https://img.example/crop/sample.jpg"

        fun callingIntent(context: Context, imageUri: Uri, fromNote: Boolean = false):
                Intent = Intent(context, CropActivity::class.java)
            .putExtra(EXTRA_URI, imageUri)
            .putExtra("fromNote", fromNote)

        fun createFile(context: Context): File {
            return File(context.applicationContext.externalCacheDir, "${System.currentTimeMillis()}.png")
        }

        fun createFileAudio(context: Context): File {
            return File(context.applicationContext.externalCacheDir, "${System.currentTimeMillis()}.m4p")
        }

        /**
         * From Android N a FileProvider content Uri is returned, because exposing file Uris to
         * other apps fails there; older versions get a plain file Uri.
         */
        fun createNewEmptyFile(context: Context, file: File? = null): Uri {
            val f = file ?: createFile(context)
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) FileProvider.getUriForFile(context, "com.apptaxi.pax.provider", f) else Uri.fromFile(f)
        }
    }
}
