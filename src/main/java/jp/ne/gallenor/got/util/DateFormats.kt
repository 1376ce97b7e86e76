/*
 * Converts between Date values, epoch milliseconds or seconds, and display strings. Most
 * conversions go through fixed-pattern SimpleDateFormat instances that are created once and shared
 * by every call on this object, and a few build a formatter per call. Parsing either lets
 * ParseException escape or catches it and returns null or the input, so callers must know which
 * kind they call. Every Calendar and formatter here uses the device default time zone; the Locale
 * arguments only change names such as the (E) weekday. Relative-time helpers turn an elapsed span
 * into a single-unit Japanese label.
 */
package jp.ne.gallenor.got.util

import android.annotation.SuppressLint
import android.content.Context
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import jp.ne.gallenor.got.R

object DateFormats {
    @SuppressLint("SimpleDateFormat")
    private val yyyymmddhhmmss = SimpleDateFormat("yyyy/MM/dd HH:mm:ss")

    @SuppressLint("SimpleDateFormat")
    private val partern: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPANESE)

    @SuppressLint("SimpleDateFormat")
    private val date: SimpleDateFormat = SimpleDateFormat("yyyy/MM/dd(E)", Locale.JAPANESE)

    @SuppressLint("SimpleDateFormat")
    private val date2: SimpleDateFormat = SimpleDateFormat("MM/dd(E)", Locale.JAPANESE)

    @SuppressLint("SimpleDateFormat")
    private val hour: SimpleDateFormat = SimpleDateFormat("HH:mm")

    @SuppressLint("SimpleDateFormat")
    private val yyyymmddThhmmssZ: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")

    @SuppressLint("SimpleDateFormat")
    private val yyyyMMddHHmm: SimpleDateFormat = SimpleDateFormat("yyyyMMddHHmm")

    @SuppressLint("SimpleDateFormat")
    val yyyyMMdd: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd")

    @SuppressLint("SimpleDateFormat")
    private val yyyyMMddHHmm1: SimpleDateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm")

    /**
     * Throws ParseException when the start of the text does not match yyyy/MM/dd HH:mm:ss; the
     * formatter is lenient by default, so out-of-range fields roll over instead of failing.
     */
    @Throws(ParseException::class)
    fun fromYYYYMMDDHHmmss(dateString: String): Date {
        return yyyymmddhhmmss.parse(dateString)
    }

    fun toYYYYMMDDHHmmss(date: Date): String {
        return yyyymmddhhmmss.format(date)
    }

    /**
     * The quoted 'Z' is matched as a literal letter, so the fields are read in the device default
     * time zone.
     */
    @Throws(ParseException::class)
    fun fromYYYYMMDDTHHmmssZ(dateString: String): Date {
        return yyyymmddThhmmssZ.parse(dateString)
    }

    fun fromPartern(dateString: String): Date {
        return partern.parse(dateString)
    }

    fun toParternDate(date2: Date): String {
        return date.format(date2)
    }

    /**
     * The parameter shadows the date2 formatter field, so the this. prefix is what selects the
     * MM/dd(E) formatter.
     */
    fun toParternDate2(date2: Date): String {
        return this.date2.format(date2)
    }

    fun toParternHour(date2: Date): String {
        return hour.format(date2)
    }

    fun toYYYYMMDDTHHmmssZ(date: Date): String {
        return yyyymmddThhmmssZ.format(date)
    }

    fun toYyyyMMddHHmm(date: Date): String {
        return yyyyMMddHHmm.format(date)
    }

    fun toParternHour(timestamp: Long): String {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = timestamp
        val timeValue = calendar.time

        return toParternHour(timeValue)
    }

    fun toYYYYMMDD(date: Date): String {
        return yyyyMMdd.format(date)
    }

    /**
     * Splits whole seconds into zero-padded minutes and seconds: 125 gives minute 2 and remainder
     * 5, so "02:05"; minutes are not capped, so 6000 gives "100:00".
     */
    fun toMmSs(seconds: Int): String {

        val minute = seconds / 60
        val secondStr = if (seconds - 60 * minute < 10) "0" + (seconds - 60 * minute).toString() else (seconds - 60 * minute).toString()
        val minuteStr = if (minute < 10) "0$minute" else minute.toString()

        return "$minuteStr:$secondStr"
    }

    /**
     * Takes the time from the timestamp to now, truncated to whole units, and labels it by the
     * largest nonzero unit of day, hour and minute: 90 minutes ago gives day 0 and hour 1, so
     * "1時間". Under a minute, or a timestamp in the future, falls through to "1分".
     */
    fun getPreviousTimeNotification(timestamp: Long): String {

        val calendarSpot: Calendar = Calendar.getInstance(Locale.JAPANESE)
        calendarSpot.setTimeInMillis(timestamp)

        val dateSpot = calendarSpot.time

        val dateNow = Calendar.getInstance().time

        val second = (dateNow.time - dateSpot.time) / 1000
        val minute = second / 60
        val hour = minute / 60
        val day = hour / 24
        val month = day / 30
        val year = day / 365

        return getPreviousTimePN(minute, hour, day)
    }

    /**
     * Formats epoch milliseconds as yyyy/MM/dd HH:mm; the Japanese locale on the Calendar does not
     * change the formatter's time zone.
     */
    fun getTimeNotification(timestamp: Long): String {

        val calendarSpot: Calendar = Calendar.getInstance(Locale.JAPANESE)
        calendarSpot.setTimeInMillis(timestamp)

        val dateSpot = calendarSpot.time

        return yyyyMMddHHmm1.format(dateSpot)
    }

    /**
     * Picks the first positive unit in the order year, month, day, hour, minute; unlike
     * getPreviousTimePN it labels hours with 時, and all zeros give "1分".
     */
    private fun getPreviousTime(minute: Long, hour: Long, day: Long, month: Long, year: Long): String {
        if (year > 0) {
            return "${year}年"
        } else if (month > 0) {
            return "${month}ヶ月"
        } else if (day > 0) {
            return "${day}日"
        } else if (hour > 0) {
            return "${hour}時"
        } else if (minute > 0) {
            return "${minute}分"
        } else {
            return "1分"
        }
    }

    private fun getPreviousTimePN(minute: Long, hour: Long, day: Long): String {
        if (day > 0) {
            return "${day}日"
        } else if (hour > 0) {
            return "${hour}時間"
        } else if (minute > 0) {
            return "${minute}分"
        } else {
            return "1分"
        }
    }

    /**
     * Gives the same calendar day at 00:00:00.000 in the device time zone; paired with
     * getEndTimeInTimeStamp, which sets 23:59:59.999, it brackets the whole day.
     */
    fun getStartTimeInTimeStamp(date: Date): Date {
        val cal = Calendar.getInstance()
        cal.time = date
        cal[Calendar.HOUR_OF_DAY] = 0
        cal[Calendar.MINUTE] = 0
        cal[Calendar.SECOND] = 0
        cal[Calendar.MILLISECOND] = 0
        return cal.time
    }

    fun getEndTimeInTimeStamp(date: Date): Date {
        val cal = Calendar.getInstance()
        cal.time = date
        cal[Calendar.HOUR_OF_DAY] = 23
        cal[Calendar.MINUTE] = 59
        cal[Calendar.SECOND] = 59
        cal[Calendar.MILLISECOND] = 999
        return cal.time
    }

    /**
     * Multiplies epoch seconds up to milliseconds and returns the hour (0-23) in the device
     * default time zone, since Locale.JAPAN sets no zone.
     */
    fun getHourOfDayFromTimeStamp(timestamp: Long): Int {

        // timestamp is in seconds
        val timeInMilis = timestamp * 1000

        val c = Calendar.getInstance(Locale.JAPAN)
        c.timeInMillis = timeInMilis

        return c.get(Calendar.HOUR_OF_DAY)
    }

    /**
     * Reads the pattern from a string resource and rebuilds the formatter on each call; text that
     * does not match throws ParseException.
     */
    @Throws(ParseException::class)
    fun getDateFromStringFormat(context: Context, text: String): Date {
        val simpleDateFormatter = SimpleDateFormat(context.resources.getString(R.string.date_string_format), Locale.JAPAN)
        return simpleDateFormatter.parse(text)
    }

    fun getToday(): Date {
        return Calendar.getInstance().time
    }

    /**
     * DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so the day_weeks array needs seven entries
     * starting with Sunday; a null context gives an empty string.
     */
    fun getDayOfWeek(context: Context?, date: Date): String {
        if (context != null) {
            val WEEKDAY = context.resources.getStringArray(R.array.day_weeks)
            val calendar = Calendar.getInstance()
            calendar.time = date

            return WEEKDAY[calendar.get(Calendar.DAY_OF_WEEK) - 1]
        } else {
            return ""
        }
    }

    fun convertDateToTimestamp(date: Date): Long {
        return date.time
    }

    /**
     * Rewrites yyyy-MM-dd as yyyy年MM月d日, which keeps two digits for the month but drops a leading
     * zero from the day (05 becomes 5); unparsable text gives null.
     */
    fun convertEndDate(endDate: String): String? {
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.JAPANESE)
        return try {
            val date = simpleDateFormat.parse(endDate)
            SimpleDateFormat("yyyy年MM月d日", Locale.JAPANESE).format(date)
        } catch (e: ParseException) {
            null
        }
    }

    /**
     * Uses the caller's formatter, so its pattern, locale and leniency apply; a parse failure
     * gives null instead of throwing.
     */
    fun stringToDate(dateString: String, format: SimpleDateFormat): Date? {
        return try {
            format.parse(dateString)
        } catch (e: ParseException) {
            null
        }
    }

    fun dateToString(date: Date, format: SimpleDateFormat): String {
        return format.format(date)
    }

    /**
     * Formats as yyyy/M/d with no zero padding, using a formatter built per call in the default
     * locale.
     */
    fun dateToString(date: Date): String {
        return SimpleDateFormat("yyyy/M/d").format(date)
    }

    fun dateToStringDayMonth(date: Date): String {
        return SimpleDateFormat("M/d").format(date)
    }

    /**
     * Shortens yyyy-MM-dd HH:mm:ss text to yyyy/MM/dd; on any failure the input comes back
     * unchanged.
     */
    fun dateFormatHelloLight(date: String): String {
        return try {
            val date = DateFormats.fromPartern(date)
            SimpleDateFormat("yyyy/MM/dd").format(date)
        } catch (e: Exception) {
            date
        }
    }

    /**
     * Formats epoch milliseconds as yyyy/MM/dd in the device time zone, and any exception gives an
     * empty string.
     */
    fun dateFormatFromMiliseconds(miliseconds: Long): String {
        return try {
            val date = Date(miliseconds)
            SimpleDateFormat("yyyy/MM/dd").format(date)
        } catch (e: Exception) {
            ""
        }
    }
}
