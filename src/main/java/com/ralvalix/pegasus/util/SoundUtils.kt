/*
 * Plays app sounds through one shared MediaPlayer held in mMediaPlayer and drives a repeating
 * vibration. Each play call first runs stopSound, so an earlier player is stopped and released
 * before a new one starts. A player is stored only after start() succeeds, and one that fails with
 * IOException is released instead. soundRequest loops a bundled asset until stopSound is called,
 * and voiceMessages plays a url once. vibrate cancels any earlier pattern before starting, and
 * stopVibrate cancels the current one.
 */
package com.ralvalix.pegasus.util

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Vibrator
import java.io.IOException

object SoundUtils {
    private var mMediaPlayer: MediaPlayer? = null
    /**
     * Vibrator patterns alternate off and on durations: wait 0 ms, vibrate 500 ms, pause 3000 ms.
     * Repeat index 0 below replays this from the start until cancel().
     */
    private val VIBRATION_PATTERN = longArrayOf(0, 500, 3000)
    private var vibrator: Vibrator? = null

    /**
     * prepare() is synchronous, so a remote url blocks the caller until it is ready. Only
     * IOException is caught, and it releases the player.
     */
    fun voiceMessages(context: Context, url: String) {
        stopSound()
        val player = MediaPlayer()
        try {
            val descriptor = context.assets.openFd("new_trips.mp3")
            player.setDataSource(url)
            descriptor.close()
            player.setVolume(1f, 1f)
            player.isLooping = false
            player.prepare()
            player.start()
            mMediaPlayer = player
        } catch (e: IOException) {
            player.release()
            e.printStackTrace()
        }
    }

    fun soundRequest(context: Context) {
        stopSound()
        val player = MediaPlayer()
        try {
            val descriptor = context.assets.openFd("request.mp3")
            // The offset and length are needed because the asset descriptor points inside the APK.
            // Without them, playback would start at the beginning of that file.
            player.setDataSource(
                descriptor.fileDescriptor,
                descriptor.startOffset,
                descriptor.length
            )
            descriptor.close()
            player.setVolume(1f, 1f)
            // Looping keeps the request sound playing until stopSound is called.
            player.isLooping = true
            player.prepare()
            player.start()
            mMediaPlayer = player
        } catch (e: IOException) {
            player.release()
            e.printStackTrace()
        }
    }

    fun stopSound() {
        if (mMediaPlayer != null) {
            // stop() runs only while the player is playing, but release() runs in every state.
            if (mMediaPlayer!!.isPlaying) {
                mMediaPlayer?.stop()
            }
            mMediaPlayer?.release()
        }
        // A player no longer playing (a finished voice message) is released and cleared too.
        mMediaPlayer = null
    }

    fun vibrate(context: Context) {
        try {
            stopVibrate()
            vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            if (vibrator!!.hasVibrator()) {
                val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                // Silent mode, and any ringer mode not listed, leaves the device still.
                when (audioManager.ringerMode) {
                    AudioManager.RINGER_MODE_NORMAL -> vibrator!!.vibrate(VIBRATION_PATTERN, 0)
                    AudioManager.RINGER_MODE_SILENT -> {
                    }
                    AudioManager.RINGER_MODE_VIBRATE -> vibrator!!.vibrate(VIBRATION_PATTERN, 0)
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    fun stopVibrate() {
        if (vibrator != null) {
            vibrator!!.cancel()
        }
    }
}
