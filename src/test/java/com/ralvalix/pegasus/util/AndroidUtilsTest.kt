/*
 * Checks DateUtils parsing and formatting, plus SoundUtils playback and vibration, under
 * Robolectric. Each test runs with Asia/Kuala_Lumpur (UTC+8) and the US locale as defaults.
 * Afterwards the saved defaults come back and any sound is stopped, because SoundUtils is used
 * without an instance and its player outlives the test.
 */
package com.ralvalix.pegasus.util

import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Looper
import android.os.Vibrator
import com.ralvalix.pegasus.privateField
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.util.DataSource
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class AndroidUtilsTest {
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * Captured when JUnit creates the test instance, before kualaLumpur runs, so restore puts back
     * the real defaults.
     */
    private val zone = TimeZone.getDefault()
    private val locale = Locale.getDefault()

    @Before
    fun kualaLumpur() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kuala_Lumpur"))
        Locale.setDefault(Locale.US)
    }

    @After
    fun restore() {
        TimeZone.setDefault(zone)
        Locale.setDefault(locale)
        SoundUtils.stopSound()
    }

    @Test
    fun serverDatesAreReadAsGmtAndShownInTheGivenZone() {
        val iso = "2024-03-05T10:20:30.456Z"
        // The ISO form keeps its milliseconds and the space form has none. 03/05/2024 is read
        // month first at GMT midnight: 1709596800000 plus 10 h 20 min 30 s gives 1709634030000.
        assertEquals(listOf(1709634030456L, 1709634030000L, 1709596800000L),
            listOf(iso, "2024-03-05 10:20:30", "03/05/2024").map { DateUtils.parseDateGMT(it).time })
        assertEquals(iso, DateUtils.formatDateGMT(DateUtils.parseDateGMT(iso)))
        assertTrue(Math.abs(DateUtils.parseDateGMT("soon").time - System.currentTimeMillis()) < 5000)
        // From 10:20 GMT, true gives 24-hour text and false gives 12-hour text. Kuala Lumpur shows
        // 18:20, a null zone uses the default set above, New York is five hours behind, and UTC
        // stays at 10:20.
        assertEquals(listOf("Mar 05, 18:20", "Mar 05, 6:20 PM", "Mar 05, 05:20", "Mar 05, 2024 10:20 AM", "06:20 PM", "18:20", "Mar 05, 2024"),
            listOf(DateUtils.formatDate(iso, "Asia/Kuala_Lumpur", true), DateUtils.formatDate(iso, null, false),
                DateUtils.formatDate(iso, "America/New_York", true), DateUtils.formatDateNoDayOfWeek(iso, "UTC", false),
                DateUtils.formatDateGetTime(iso, false), DateUtils.formatDateGetTime(iso, true), DateUtils.formatDateYY(iso)))
        val today = DateUtils.formatDateGMT(Date(ShadowSystem.currentTimeMillis()))
        // A stamp from today is shown as local HH:mm, while the older stamp below is shown as
        // MM/dd/yyyy.
        assertEquals(SimpleDateFormat("HH:mm").format(DateUtils.parseDateGMT(today)), DateUtils.formatDateInBox(today, true))
        assertEquals("03/05/2024", DateUtils.formatDateInBox(iso, true))
    }

    @Test
    fun localDatesRoundTripIn12And24Hours() {
        val pm = GregorianCalendar(2024, 0, 5, 15, 30).time
        val hm = SimpleDateFormat("HH:mm")
        assertEquals(listOf("15:30", "15:30", "15:30"),
            listOf(DateUtils.formatDate(pm, false), DateUtils.formatDate(pm, true), DateUtils.formatDate(pm)).map { hm.format(DateUtils.parseDate(it)) })
        assertEquals("2024-01-05 15:30", DateUtils.formatDate(pm))
        // Field 13 is Calendar.SECOND, so the parsed seconds must survive.
        assertEquals(45, GregorianCalendar().apply { time = DateUtils.parseDate("2024-01-05 15:30:45") }.get(13))
        assertEquals(listOf("Jan 05, 2024 3:30 PM", "Jan 05, 2024 15:30"),
            listOf(false, true).map { DateUtils.formatDate("2024-01-05 15:30", it) })
    }

    @Test
    fun durationsPickSingularOrPluralWording() {
        // Each case splits the listed seconds into two arguments that add back up, and the text
        // follows that total. 7260 s gives 2 hours 1 min, 3630 s drops its 30 s to 1 hour 0 min,
        // and 0 and 1 take the singular.
        assertEquals(listOf("2 hours 1 min", "2 hours 5 mins", "1 hour 2 mins", "1 hour 0 min", "2 mins", "1 min"),
            listOf(7260L, 7500L, 3720L, 3630L, 125L, 60L).map { DateUtils.getMin(it - 20, 20, context) })
        // All minutes are counted and leftover seconds are dropped (3720 s gives 62, 119 s gives
        // 1), with the unit on its own line.
        assertEquals(listOf("62\nmins", "1\nmin"), listOf(3720L, 119L).map { DateUtils.getOnlyMin(it, 0, context) })
        // Only the minutes past the whole hours are kept: 3720 s gives 2 and 3600 s gives 0.
        assertEquals(listOf("2 mins", "0 min"), listOf(3720L, 3600L).map { DateUtils.getMinChat(it, 0, context) })
    }

    private fun player() = SoundUtils.privateField("mMediaPlayer") as MediaPlayer?

    @Test
    fun requestSoundLoopsFromItsAssetAndAVoiceMessagePlaysOnceFromItsUrl() {
        val sources = ArrayList<DataSource>()
        // Records every data source the player is given and reports each as 300 ms long with no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { sources.add(it); ShadowMediaPlayer.MediaInfo(300, 0) }
        listOf("new_trips.mp3", "request.mp3").forEach { context.assets.openFd(it).use { fd -> assertTrue(fd.length in 1000..20000) } }
        SoundUtils.soundRequest(context)
        val request = player()!!
        assertTrue(request.isPlaying && request.isLooping)
        SoundUtils.voiceMessages(context, "http://127.0.0.1:3000/voice.mp3")
        val voice = player()!!
        // Starting the voice message is expected to end the looping request player rather than
        // play both.
        assertEquals(State.END, shadowOf(request).state)
        assertTrue(voice.isPlaying && !voice.isLooping)
        assertEquals(DataSource.toDataSource("http://127.0.0.1:3000/voice.mp3"), sources.last())
        // 500 ms of main-looper time passes the 300 ms length, so the single play completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(State.PLAYBACK_COMPLETED, shadowOf(voice).state)
        SoundUtils.stopSound()
        assertEquals(State.END, shadowOf(voice).state)
        assertNull(player())
    }

    @Test
    fun vibrationRepeatsItsPatternUnlessTheRingerIsSilent() {
        val vibrator = shadowOf(context.getSystemService(Vibrator::class.java))
        val audio = context.getSystemService(AudioManager::class.java)
        // In silent mode vibrate must do nothing; in vibrate mode it must start.
        audio.ringerMode = AudioManager.RINGER_MODE_SILENT
        SoundUtils.vibrate(context)
        assertFalse(vibrator.isVibrating)
        audio.ringerMode = AudioManager.RINGER_MODE_VIBRATE
        SoundUtils.vibrate(context)
        assertTrue(vibrator.isVibrating)
        // Waits 0 ms, vibrates 500 ms, pauses 3000 ms, and repeat index 0 restarts from the
        // beginning until stopVibrate.
        assertEquals(listOf(0L, 500L, 3000L), vibrator.pattern.toList())
        assertEquals(0, vibrator.repeat)
        SoundUtils.stopVibrate()
        assertFalse(vibrator.isVibrating)
    }
}
