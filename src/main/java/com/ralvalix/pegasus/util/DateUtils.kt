/*
 * Converts between server timestamp strings, Date values and display text, and turns second counts
 * into localized duration strings. Parsing goes through two fallback chains. parseDateGMT reads
 * server layouts as GMT, and parseDate reads them in the device zone. Both return the current time
 * instead of throwing. The display formatters parse with one of these chains, then format in the
 * device zone or a given zone, with a 12- or 24-hour layout chosen by is24h. Every call builds its
 * own SimpleDateFormat, so no formatter state is kept between calls.
 */
package com.ralvalix.pegasus.util

import android.content.Context
import android.text.TextUtils
import com.ralvalix.pegasus.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateUtils {
    /**
     * Tries three layouts in turn, each read as GMT, and returns the first that parses. Input that
     * none of them accepts yields the current time, so callers never get an exception or null.
     * DateFormat.parse(String) need not consume the whole string, so text left after a matching
     * prefix is ignored.
     */
    fun parseDateGMT(date: String): Date {
        return try {
            // The Z is a quoted literal, not a zone field, so the zone has to come from the next
            // assignment. Without it the value would be read in the device zone, as parseDate
            // does.
            val inputPattern ="yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
            val inputFormat = SimpleDateFormat(inputPattern, Locale.getDefault())
            inputFormat.timeZone = TimeZone.getTimeZone("GMT")
            inputFormat.parse(date)
        } catch (e: Exception) {
            try {
                val inputPattern ="yyyy-MM-dd HH:mm:ss"
                val inputFormat = SimpleDateFormat(inputPattern, Locale.getDefault())
                inputFormat.timeZone = TimeZone.getTimeZone("GMT")
                inputFormat.parse(date)
            } catch (e: Exception) {
                try {
                    // This layout is month-first and has no time part, so the result is midnight
                    // GMT of that day.
                    val inputPattern ="MM/dd/yyyy"
                    val inputFormat = SimpleDateFormat(inputPattern, Locale.getDefault())
                    inputFormat.timeZone = TimeZone.getTimeZone("GMT")
                    inputFormat.parse(date)
                } catch (e: Exception) {
                    Date()
                }
            }
        }
    }

    /**
     * Same fallback chain as parseDateGMT but with no zone set, so every layout is read in the
     * device's default zone, even with a trailing Z. Unparseable input yields the current time.
     */
    fun parseDate(date: String): Date {
        return try {
            val inputPattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
            val inputFormat = SimpleDateFormat(inputPattern, Locale.getDefault())
            inputFormat.parse(date)
        } catch (e: Exception) {
            try {
                val inputPattern = "yyyy-MM-dd HH:mm:ss"
                val inputFormat = SimpleDateFormat(inputPattern, Locale.getDefault())
                inputFormat.parse(date)
            } catch (e: Exception) {
                try {
                    // This layout reads back the output of formatDate(Date), which drops seconds.
                    val inputPattern = "yyyy-MM-dd HH:mm"
                    val inputFormat = SimpleDateFormat(inputPattern, Locale.getDefault())
                    inputFormat.parse(date)
                } catch (e: Exception) {
                    try {
                        // Layouts without a year leave it at 1970. Month names follow the default
                        // locale, so they must match what formatDate(Date, is24h) wrote on the
                        // same device. The 12-hour layout goes first, as the 24-hour one reads "3:30 PM" as 03:30.
                        val inputPattern = "MMM dd, h:mm aa"
                        val inputFormat = SimpleDateFormat(inputPattern, Locale.getDefault())
                        inputFormat.parse(date)
                    } catch (e: Exception) {
                        try {
                            val inputPattern = "MMM dd, HH:mm"
                            val inputFormat = SimpleDateFormat(inputPattern, Locale.getDefault())
                            inputFormat.parse(date)
                        } catch (e: Exception) {
                            Date()
                        }
                    }
                }
            }
        }
    }

    fun formatDate(date: Date): String {
        // Locale.US keeps the digits and separators fixed whatever the device language, so
        // parseDate's third layout can read the result back.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
        return dateFormat.format(date)
    }

    /**
     * Formats in the device zone. Month names and the am/pm marker follow the default locale, and
     * this output is what parseDate's last two layouts expect.
     */
    fun formatDate(date: Date, is24h: Boolean): String {
        val dateFormat: SimpleDateFormat
        dateFormat =
            if (is24h) SimpleDateFormat("MMM dd, HH:mm", Locale.getDefault()) else SimpleDateFormat(
                "MMM dd, h:mm aa",
                Locale.getDefault()
            )
        return dateFormat.format(date)
    }

    /**
     * parseDate reads the input in the device zone, and the result is formatted in that same zone,
     * so the wall-clock time in the string is kept rather than shifted by any offset.
     */
    fun formatDate(date: String, is24h: Boolean): String {
        val dateFormat: SimpleDateFormat
        dateFormat =
            if (is24h) SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.getDefault()) else SimpleDateFormat(
                "MMM dd, yyyy h:mm aa",
                Locale.getDefault()
            )
        dateFormat.timeZone = TimeZone.getDefault()
        return dateFormat.format(parseDate(date))
    }

    /**
     * The input is read as GMT and shown in timezone, or in the device zone when timezone is null
     * or empty. A time part of 12:00 GMT with "Asia/Tokyo", nine hours ahead, shows 21:00, or 9:00
     * PM when is24h is false. TimeZone.getTimeZone returns GMT for an ID it does not recognise, so
     * an unknown zone shows the GMT time.
     */
    fun formatDate(date: String, timezone: String?, is24h: Boolean): String {
        val dateFormat: SimpleDateFormat
        dateFormat =
            if (is24h) SimpleDateFormat("MMM dd, HH:mm", Locale.getDefault()) else SimpleDateFormat(
                "MMM dd, h:mm aa",
                Locale.getDefault()
            )
        if (TextUtils.isEmpty(timezone)) {
            dateFormat.timeZone = TimeZone.getDefault()
        } else {
            dateFormat.timeZone = TimeZone.getTimeZone(timezone)
        }
        return dateFormat.format(parseDateGMT(date))
    }

    /**
     * Formats the Date as given, in the device zone with the year. Unlike formatDateInBox, it does
     * not check whether the day is today.
     */
    fun formatDateInbox(date: Date, is24h: Boolean): String {
        val dateFormat: SimpleDateFormat
        dateFormat =
            if (is24h) SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.getDefault()) else SimpleDateFormat(
                "MMM dd, yyyy h:mm aa",
                Locale.getDefault()
            )
        return dateFormat.format(date)
    }

    /**
     * Inverse of parseDateGMT's first layout, always written in GMT whatever the device zone.
     */
    fun formatDateGMT(date: Date): String {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        dateFormat.timeZone = TimeZone.getTimeZone("GMT");
        return dateFormat.format(date)
    }

    /**
     * Same zone handling as the three-argument formatDate, but the output includes the year.
     */
    fun formatDateNoDayOfWeek(date: String, timezone: String?, is24h: Boolean): String {
        val dateFormat: SimpleDateFormat
        dateFormat =
            if (is24h) SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.getDefault()) else SimpleDateFormat(
                "MMM dd, yyyy h:mm aa",
                Locale.getDefault()
            )
        if (TextUtils.isEmpty(timezone)) {
            dateFormat.timeZone = TimeZone.getDefault()
        } else {
            dateFormat.timeZone = TimeZone.getTimeZone(timezone)
        }
        return dateFormat.format(parseDateGMT(date))
    }

    fun formatDateGetTime(date: String, is24h: Boolean): String {
        val dateFormat: SimpleDateFormat
        // "hh" pads the 12-hour value to two digits, giving 09:05 PM, where the other 12-hour
        // layouts here use "h" and give 9:05 PM.
        dateFormat =
            if (is24h) SimpleDateFormat("HH:mm", Locale.getDefault()) else SimpleDateFormat(
                "hh:mm aa",
                Locale.getDefault()
            )
        dateFormat.timeZone = TimeZone.getDefault()
        return dateFormat.format(parseDateGMT(date))
    }

    /**
     * Gives full weekday and month names, a line break between date and time, and the device
     * zone's offset after the time.
     */
    fun formatDateFlight(date: Date, is24h: Boolean): String {
        val dateFormat: SimpleDateFormat
        dateFormat =
            if (is24h) SimpleDateFormat("EEEE, MMMM d, yyyy\nHH:mm, ZZZZZ", Locale.getDefault()) else SimpleDateFormat(
                "EEEE, MMMM d, yyyy\nh:mm aa, ZZZZZ",
                Locale.getDefault()
            )
        return dateFormat.format(date)
    }

    /**
     * Shows only the date in the device zone. Because the input is read as GMT, a time of 23:00
     * GMT in a zone five hours ahead shows the next day.
     */
    fun formatDateYY(date: String): String {
        val dateFormat: SimpleDateFormat
        dateFormat = SimpleDateFormat("MMM dd, yyyy", Locale.getDefault())
        dateFormat.timeZone = TimeZone.getDefault()
        return dateFormat.format(parseDateGMT(date))
    }

    fun formatDateInBox(date: String, is24h: Boolean): String {
        val parsedDate = DateUtils.parseDateGMT(date)
        val dateFormat: SimpleDateFormat
        // Today's messages show only the time, older ones only the date
        if (android.text.format.DateUtils.isToday(parsedDate.time))
            dateFormat =
                if (is24h) SimpleDateFormat("HH:mm", Locale.getDefault()) else SimpleDateFormat(
                    "hh:mm aa",
                    Locale.getDefault()
                )
        else
            dateFormat = SimpleDateFormat("MM/dd/yyyy", Locale.getDefault())
        dateFormat.timeZone = TimeZone.getDefault()
        return dateFormat.format(parsedDate)
    }

    /**
     * Inputs are seconds. Plural resources are chosen only when a part exceeds 1, so 0 and 1 both
     * take the singular form. For example, 3600 + 220 = 3820 s gives hours 1 and minutes 3, which
     * selects format_hour_mins. Every two-value resource receives both hours and minutes.
     */
    fun getMin(duration: Long, increaseDuration: Long, context: Context): String {
        val totalSeconds = (duration + increaseDuration)
        val hours = totalSeconds / 3600
        // Minutes are the remainder after whole hours, and leftover seconds are truncated, so 119
        // s gives 1 minute.
        val minutes = (totalSeconds % 3600) / 60
        if (hours > 0) {
            return if (hours > 1 && minutes > 1) context.getString(
                R.string.format_hours_mins,
                hours,
                minutes
            ) else if (hours > 1 && minutes <= 1) context.getString(
                R.string.format_hours_min,
                hours,
                minutes
            ) else if (hours <= 1 && minutes > 1) context.getString(
                R.string.format_hour_mins,
                hours,
                minutes
            ) else context.getString(R.string.format_hour_min, hours, minutes)
        } else {
            return if (minutes > 1) context.getString(R.string.format_mins, minutes) else context.getString(
                R.string.format_min,
                minutes
            )
        }
    }

    /**
     * No hours are split off, so 3820 s gives 63 minutes, using the _n resources.
     */
    fun getOnlyMin(duration: Long, increaseDuration: Long, context: Context): String {
        val totalSeconds = (duration + increaseDuration)
        val minutes = totalSeconds / 60
        return if (minutes > 1) context.getString(R.string.format_mins_n, minutes) else context.getString(
            R.string.format_min_n,
            minutes
        )
    }

    /**
     * Only the minutes past the last whole hour are kept, so 3720 s gives 2, and exactly 3600 s
     * gives 0 with the singular resource.
     */
    fun getMinChat(duration: Long, increaseDuration: Long, context: Context): String {
        val totalSeconds = (duration + increaseDuration)
        val minutes = (totalSeconds % 3600) / 60
        return if (minutes > 1) context.getString(R.string.format_mins, minutes) else context.getString(
            R.string.format_min,
            minutes
        )
    }

}
