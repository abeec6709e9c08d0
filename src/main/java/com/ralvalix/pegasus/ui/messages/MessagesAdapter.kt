/*
 * Renders a chat list in which each message becomes a sent or received row showing its delivery
 * status and exactly one of an image, an audio player or a text body. Audio rows share the
 * `medias` map, which holds one MediaPlayer per message id, and the `id` field, which marks the
 * active clip. A tap calls startAudio, which prepares, plays or pauses that player and starts the
 * TimeProgress countdown. It then calls notifyDataSetChanged so getView redraws every row's play
 * or pause icon from that shared state. release must run when the list goes away to free the
 * players.
 */
package com.ralvalix.pegasus.ui.messages

import android.content.Context
import android.graphics.Color
import android.media.MediaPlayer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.data.model.book.Message
import com.ralvalix.pegasus.util.DateUtils
import com.ralvalix.pegasus.util.addOnClick
import com.ralvalix.pegasus.util.checkPhotoUrl
import com.ralvalix.pegasus.util.gone
import com.ralvalix.pegasus.util.visibility
import java.util.Date
import org.apache.commons.lang3.time.DurationFormatUtils

class MessagesAdapter(
    private val mContext: Context,
    var fragment: MessagesFragment,
    var presenter: MessagesViewModel,
    val imageClick: (Message) -> Unit = {}) : ArrayAdapter<Message?>(mContext, 0) {
    private var glide: RequestManager? = null
    // Keyed by message id; getView adds an entry the first time an audio row is shown, and only
    // release empties it.
    private var medias: HashMap<String, MediaPlayer?>? = null
    // Id of the clip most recently played or paused through startAudio; getView compares each row
    // against it to choose the icon and the duration text.
    private var id: String? = null
    // Countdown for the active clip, replaced whenever a different clip is prepared.
    private var timeProgress: TimeProgress? = null

    init {
        medias = HashMap()
        glide = Glide.with(mContext)
    }

    // Received messages get type 1, sent or missing ones type 0; with the two types declared
    // below, a recycled convertView always comes from a row of the same kind, so its holder
    // matches the layout chosen at inflation.
    override fun getItemViewType(position: Int): Int {
        val message = getItem(position)
        return if (message != null) {
            if (!message.isSender) 1 else 0
        } else 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val message = getItem(position)!!
        var rowView: View? = convertView
        val holder: ViewHolder
        if (null == rowView) {
            rowView = if (message.isSender) LayoutInflater.from(
                mContext
            ).inflate(
                R.layout.messages_item_send,
                parent, false
            ) else LayoutInflater.from(
                mContext
            ).inflate(
                R.layout.messages_item_receive,
                parent, false
            )
            holder = ViewHolder(rowView)
            rowView!!.tag = holder

        } else {
            holder = rowView.tag as ViewHolder
        }

        when (message.status) {
            1 -> {
                // For status 1, the time string is read as epoch milliseconds and shown as a clock
                // time in 12- or 24-hour form, following presenter.is24H.
                val time: Long = java.lang.Long.valueOf(message.time!!)
                val date = Date(time)
                val formatTime: String? =
                    DateUtils.formatDateGetTime(DateUtils.formatDateGMT(date), presenter.is24H)
                holder.imvStatus?.setImageResource(R.drawable.ic_chat_sent)
                holder.tvStatus?.setTextColor(Color.parseColor("#9B9B9B"))
                holder.tvStatus?.text = formatTime
                holder.tvTime?.text = formatTime

            }
            2 -> {
                holder.imvStatus?.setImageResource(R.drawable.ic_chat_loading)
                holder.tvStatus?.setText(R.string.sending)
                holder.tvStatus?.setTextColor(Color.parseColor("#9B9B9B"))
            }
            else -> {
                holder.imvStatus?.setImageResource(R.drawable.ic_chat_failure)
                holder.tvStatus?.setText(R.string.not_delivery)
                holder.tvStatus?.setTextColor(Color.parseColor("#de6c59"))

                holder.imvStatus?.visibility()
                holder.imvStatus?.setOnClickListener { }
            }
        }
        val url = message.message ?: ""

        // img
        holder.imvContent?.addOnClick { imageClick(message) }

        // hide all
        holder.imvContent?.gone()
        // Every content view is hidden first and one is shown again below, so a recycled row never
        // keeps the content of the message it showed before.
        holder.tvMessage?.gone()
        holder.viewAudio?.gone()
        holder.imvPlay?.gone()

        // audio
        if (id == message.id) {
            val media = medias!![id!!]
            if (media != null && !media.isPlaying) {
                holder.imvPlay?.setImageResource(R.drawable.ic_play)
            } else {
                holder.imvPlay?.setImageResource(R.drawable.ic_pause)
            }
        } else {
            holder.tvDuration?.text = DurationFormatUtils.formatDuration(0, "mm:ss")
            holder.imvPlay?.setImageResource(R.drawable.ic_play)
        }

        // 0: image, 1: audio, otherwise plain text
        when (checkPhotoUrl(url)) {
            0 -> {
                if (holder.imvContent != null) {
                    holder.imvContent?.visibility()
                    glide!!.load(url).asBitmap().into(holder.imvContent)
                }
            }
            1 -> {

                // Each audio message gets its own MediaPlayer, created on first display and kept
                // in medias by message id until release.
                var media = medias!!.get(message.id)
                if (media == null) {
                    media = MediaPlayer()
                    medias!!.put(message.id, media)
                }
                val id = message.id
                if (holder.viewAudio != null) {
                    holder.imvPlay?.visibility()
                    holder.viewAudio?.visibility()
                    holder.imvPlay?.addOnClick {
                        // Tapping a different clip first stops the previous one; because the ids
                        // differ, startAudio then resets and prepares the new player.
                        if (this@MessagesAdapter.id != null && id != this@MessagesAdapter.id) {
                            medias!![this@MessagesAdapter.id!!]?.stop()
                        }
                        val player = medias!![id]
                        startAudio(
                            player!!,
                            url,
                            id,
                            holder.imvPlay!!,
                            holder.tvDuration!!
                        )
                    }
                }
            }
            else -> {
                holder.tvMessage?.visibility()
                holder.tvMessage?.text = message.message
            }
        }
        return rowView

    }


    private fun startAudio(
        media: MediaPlayer,
        item: String,
        id: String,
        imvPlay: ImageView,
        tvDuration: TextView
    ) {
        // A player that is not playing is started or resumed, and one that is playing is paused.
        if (!media.isPlaying) {
            try {
                // Only a switch to another clip resets and prepares the player; tapping the same
                // clip after a pause skips this, so playback resumes where it stopped.
                if (this.id != id) {
                    media.reset()
                    media.setDataSource(item)
                    media.prepare()
                    media.setOnCompletionListener {
                        imvPlay.setImageResource(R.drawable.ic_play)
                        tvDuration.text = DurationFormatUtils.formatDuration(0, "mm:ss")
                    }
                    // Shows the full length before the countdown begins.
                    tvDuration.text =
                        DurationFormatUtils.formatDuration(media.duration.toLong(), "mm:ss")
                    timeProgress = TimeProgress(media, tvDuration)
                }
                // The first countdown tick runs 500 ms after the start.
                tvDuration.postDelayed(timeProgress, 500)
                imvPlay.setImageResource(R.drawable.ic_pause)
                media.start()
            } catch (e: Throwable) {
                // A clip that failed to load is not made the active one, so the next tap
                // prepares it again.
                e.printStackTrace()
                return
            }
        } else {
            // Cancelling the pending tick leaves the text at the remaining time at the moment of
            // the pause.
            if (timeProgress != null) {
                tvDuration.removeCallbacks(timeProgress)
            }
            media.pause()
            imvPlay.setImageResource(R.drawable.ic_play)
        }
        // Recorded after both branches; the redraw makes every other row fall back to the play
        // icon and 00:00.
        this.id = id
        notifyDataSetChanged()
    }

    // Stops the countdown and frees every player; called when the chat's view is destroyed.
    fun release() {
        // Only the current countdown has a pending callback to remove.
        timeProgress?.run { tvDuration.removeCallbacks(this) }
        // Once the map is cleared, any later getView creates fresh players.
        medias!!.values.forEach { it?.release() }
        medias!!.clear()
    }

    override fun getViewTypeCount(): Int {
        return 2
    }

    // Every 500 ms shows the remaining time, duration minus position; for example 65000 − 20000 =
    // 45000 ms is shown as "00:45". It stops rescheduling itself once the player is no longer
    // playing, whether it was paused or finished.
    private class TimeProgress(val media: MediaPlayer, val tvDuration: TextView) : Runnable {

        override fun run() {
            if (!media.isPlaying) {
                tvDuration.removeCallbacks(this)
            } else {
                val time = media.duration.toLong() - media.currentPosition
                tvDuration.text = DurationFormatUtils.formatDuration(
                    time,
                    "mm:ss"
                )
                tvDuration.postDelayed(this, 500)
            }
        }
    }

    // A field is null when the inflated layout has no view with that id, which is why getView
    // reaches every view through safe calls.
    inner class ViewHolder(row: View) {

        var imvStatus: ImageView? = row.findViewById<ImageView>(R.id.imvStatus)
        var imvContent: ImageView? = row.findViewById<ImageView>(R.id.imv_content)
        var tvMessage: TextView? = row.findViewById<TextView>(com.apptaxi.pax.R.id.tvContent)
        var tvStatus: TextView? = row.findViewById<TextView>(com.apptaxi.pax.R.id.tvStatus)
        var tvTime: TextView? = row.findViewById<TextView>(com.apptaxi.pax.R.id.tvTime)
        var viewAudio: View? = row.findViewById(R.id.viewAudio)
        var imvPlay: ImageView? = row.findViewById<ImageView>(R.id.imvPlay)
        var tvDuration: TextView? = row.findViewById<TextView>(R.id.tvDuration)

    }

}
