/*
 * Shows the text and images of an InstructionsEvent passed as an extra, with an up arrow that
 * simply finishes. The note text is hidden when empty, and each image URL gets its own full-width
 * ImageView loaded by Glide. getIntent builds the launching intent with the event and a mode
 * string.
 */
package com.ralvalix.pegasus.ui.note

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.ralvalix.pegasus.R

/** Shows the note text and images of an [InstructionsEvent], e.g. a chat photo tapped in the chat. */
class NoteActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.note_act)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // A missing or wrongly typed extra falls back to an empty event, so the screen opens blank
        // instead of failing.
        val event = intent.getSerializableExtra(EXTRA_EVENT) as? InstructionsEvent ?: InstructionsEvent()
        val tvNote = findViewById<TextView>(R.id.tvNote)!!
        tvNote.text = event.content
        tvNote.visibility = if (event.content.isNullOrEmpty()) View.GONE else View.VISIBLE
        val layout = findViewById<LinearLayout>(R.id.llNote)!!
        // imageUrl comes first, then images. A null imageUrl and any empty strings are dropped, so
        // an empty imageUrl with two images gives two views.
        val urls = listOfNotNull(event.imageUrl) + (event.images ?: arrayListOf())
        urls.filter { it.isNotEmpty() }.forEach { url ->
            val image = ImageView(this)
            image.adjustViewBounds = true
            image.contentDescription = url
            layout.addView(image, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT))
            Glide.with(this).load(url).into(image)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    companion object {
        const val EXTRA_EVENT = "event"
        const val EXTRA_MODE = "mode"

        fun getIntent(activity: Activity, event: InstructionsEvent, mode: String): Intent =
                Intent(activity, NoteActivity::class.java)
                        .putExtra(EXTRA_EVENT, event)
                        .putExtra(EXTRA_MODE, mode)
    }
}
