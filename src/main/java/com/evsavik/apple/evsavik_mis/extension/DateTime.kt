package com.evsavik.apple.evsavik_mis.extension

import android.content.Context
import android.text.format.DateUtils
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.roundToLong

// The servers write dates as yyyy/MM/dd (sometimes with a time) or MM/dd/yyyy hh:mm:ss a.
private val SERVER_PATTERNS = listOf("yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm", "yyyy/MM/dd",
    "MM/dd/yyyy hh:mm:ss a", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd")
private const val DAY = "yyyy/MM/dd"
private val WEEKDAYS = arrayOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")

private fun parse(text: String, pattern: String): Date? =
    try { SimpleDateFormat(pattern, Locale.ENGLISH).apply { isLenient = false }.parse(text) } catch (e: ParseException) { null }

private fun String.toDateOrNull(): Date? = SERVER_PATTERNS.asSequence().mapNotNull { parse(trim(), it) }.firstOrNull()
private fun Date.format(pattern: String): String = SimpleDateFormat(pattern, Locale.getDefault()).format(this)
private fun Calendar.format(pattern: String) = time.format(pattern)
/** Reformats a server date; text that does not parse is returned as it is. */
private fun String.reformat(pattern: String) = toDateOrNull()?.format(pattern) ?: this
private fun Calendar.copy(change: Calendar.() -> Unit) = (clone() as Calendar).apply(change)
private fun Date.startOfDay() = Calendar.getInstance().apply {
    time = this@startOfDay; set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
}.timeInMillis

/** Meeting time slots "07:00" to "22:00" every half hour, each mapped to its step (a 35dp row). */
val numbersMap: Map<String, Int> = LinkedHashMap<String, Int>().apply {
    for (step in 0..30) put(String.format(Locale.ENGLISH, "%02d:%02d", 7 + step / 2, step % 2 * 30), step)
}
@JvmName("numbersMapOf") fun getNumbersMap() = numbersMap

/** Blog history month labels keyed by the two-digit DataMonth. */
val historyMonth: Map<String, String> = (1..12).associate { String.format(Locale.ENGLISH, "%02d", it) to "${it}月" }

/** The moment of reading, as the job start time sent to the server. */
val jobRunString: String get() = Date().format("yyyy/MM/dd HH:mm:ss")

fun String.dateFormateTransfer(from: String, to: String): String = parse(this, from)?.format(to) ?: this
@JvmName("dateFormateTransferOf") fun dateFormateTransfer(date: String, from: String, to: String) = date.dateFormateTransfer(from, to)

// Calendar screen: server dates for ranges and days, whole weeks from Sunday to Saturday.
fun Calendar.printCalendar(): String = SimpleDateFormat(DAY, Locale.ENGLISH).format(time)
fun Date.getFetchableDateString(): String = SimpleDateFormat(DAY, Locale.ENGLISH).format(this)
fun Date.getReadableDateString(): String = format(DAY)
fun Long.getTimeStringForCalendar(context: Context): String = DateUtils.formatDateTime(context, this, DateUtils.FORMAT_SHOW_WEEKDAY)
/** True when date lies after that (both yyyy/MM/dd). */
fun isAfterThatDateOf(that: String, date: String): Boolean =
    (date.toDateOrNull()?.time ?: 0) > (that.toDateOrNull()?.time ?: Long.MAX_VALUE)

fun Calendar.findStartDayOfWeek(): Calendar = copy { add(Calendar.DATE, Calendar.SUNDAY - get(Calendar.DAY_OF_WEEK)) }
fun Calendar.findEndDayOfWeek(): Calendar = findStartDayOfWeek().copy { add(Calendar.DATE, 6) }
@JvmName("findStartDayOfWeekOf") fun findStartDayOfWeek(calendar: Calendar) = calendar.findStartDayOfWeek()
@JvmName("findEndDayOfWeekOf") fun findEndDayOfWeek(calendar: Calendar) = calendar.findEndDayOfWeek()
fun Calendar.findLastStartDayOfWeek() = copy { add(Calendar.DATE, -7) }.findStartDayOfWeek()
fun Calendar.findLastEndDayOfWeek() = copy { add(Calendar.DATE, -7) }.findEndDayOfWeek()
fun Calendar.findNextStartDayOfWeek() = copy { add(Calendar.DATE, 7) }.findStartDayOfWeek()
fun Calendar.findNextEndDayOfWeek() = copy { add(Calendar.DATE, 7) }.findEndDayOfWeek()
/** The month grid starts on the Sunday on or before the 1st (month counts from 1). */
fun findStartDay(month: Int, year: Int): Calendar =
    Calendar.getInstance().apply { clear(); set(year, month - 1, 1) }.findStartDayOfWeek()
/** The month grid ends on the Saturday on or after the month's last day. */
fun findEndDay(month: Int, year: Int): Calendar =
    Calendar.getInstance().apply { clear(); set(year, month, 1); add(Calendar.DATE, -1) }.findEndDayOfWeek()

// Approval records: compact yyyyMMdd strings counted back from today.
private fun daysAgo(field: Int, amount: Int) = Calendar.getInstance().apply { add(field, -amount) }.time.let {
    SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(it)
}
fun getCurrentDateString() = daysAgo(Calendar.DATE, 0)
fun getYearAgoDateString(years: Int) = daysAgo(Calendar.YEAR, years)
fun getCurrentDateToWeek() = daysAgo(Calendar.DATE, 7)
fun getCurrentDateToMonth() = daysAgo(Calendar.MONTH, 1)
fun getCurrentDateToYear() = daysAgo(Calendar.YEAR, 1)

// Pickers: the range strings the dialogs hand back and show.
fun getDateReadalbeStringByCalendar(calendar: Calendar): String = calendar.printCalendar()
fun Calendar.getDateStringByCalendar(): String = SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(time)
fun Calendar.getDateStringForFilterParasByCalendar(): String = printCalendar()
fun Calendar.getDateStringForFilterDisplayByCalendar(): String = format("yyyy/M/d")
fun Calendar.getTaskDateByCalendar(): String = printCalendar()
fun getDateReadalbeStringByCalendarFullName(calendar: Calendar, locale: Locale): String =
    SimpleDateFormat(if (locale.language == "zh") "yyyy年M月d日 EEEE" else "EEEE, MMM d, yyyy", locale).format(calendar.time)

// Meetings: the booking date is yyyy/MM/dd, times HH:mm.
fun Calendar.getBookDateString(): String = printCalendar()
@JvmName("getBookDateStringOf") fun getBookDateString(calendar: Calendar) = calendar.getBookDateString()
fun getBookDateCalendar(date: String): Calendar = Calendar.getInstance().apply { date.toDateOrNull()?.let { time = it } }
fun getSpecificDateString(calendar: Calendar): String = calendar.printCalendar()
/** True once the meeting's day and time (HH:mm) have been reached. */
fun String.compareToMeetingStartTime(time: String): Boolean =
    parse("$this $time", "yyyy/MM/dd HH:mm")?.let { !it.after(Date()) } ?: false
@JvmName("compareToMeetingStartTimeOf") fun compareToMeetingStartTime(date: String, time: String) = date.compareToMeetingStartTime(time)
fun String.getReadableStartDate(): String = reformat("yyyy/MM/dd")
/** "date∙weekday" with the Chinese short weekday, which MeetingInfoFragment maps to its strings. */
fun getReadableStartDateForMeeting(date: String): String = date.toDateOrNull()?.let {
    it.format("yyyy/MM/dd") + "∙" + WEEKDAYS[Calendar.getInstance().apply { time = it }.get(Calendar.DAY_OF_WEEK) - 1]
} ?: date
fun getReadableStartDateForDraft(date: String): String = date.reformat("yyyy/MM/dd HH:mm")
fun getReadableStartTimeString(time: String): String = time.take(5)
/** Hours from start to end (HH:mm), e.g. "1.5" or "2". */
fun hourSubtract(start: String, end: String): String {
    val millis = (parse(end, "HH:mm")?.time ?: 0) - (parse(start, "HH:mm")?.time ?: 0)
    val hours = millis / 3_600_000.0
    return if (hours % 1.0 == 0.0) hours.toLong().toString() else String.format(Locale.ENGLISH, "%.1f", hours)
}

// Work items and projects: server dates shown shorter, and day counts.
fun String.getReadableYearMonthDate(): String = reformat(DAY)
@JvmName("getReadableYearMonthDateOf") fun getReadableYearMonthDate(date: String) = date.getReadableYearMonthDate()
fun String.getReadableMonthDate(): String = reformat("M/d")
@JvmName("getReadableMonthDateOf") fun getReadableMonthDate(date: String) = date.getReadableMonthDate()
fun getReadableDayMonth(date: String): String = date.reformat("M/d")
fun getReadableDuration(date: String): String = date.reformat("M/d")
fun getReadableMonthDateString(date: Date): String = date.format(DAY)
fun String.getReadableMonthDateWithTime(): String = reformat("M/d HH:mm")
fun String.getReadableJobReturnDate(): String = reformat("yyyy/MM/dd HH:mm")
@JvmName("getReadableJobReturnDateOf") fun getReadableJobReturnDate(date: String) = date.getReadableJobReturnDate()
/** Whole days from from to to (negative when to is earlier); 0 when either does not parse. */
fun dayBetween(from: String, to: String): Long {
    val a = from.toDateOrNull() ?: return 0
    val b = to.toDateOrNull() ?: return 0
    // Rounded, so a day shortened by a clock change still counts as one.
    return ((b.startOfDay() - a.startOfDay()) / 86_400_000.0).roundToLong()
}
/** Days from today to date: 0 today, negative once it has passed. */
fun dayBetweenFromNow(date: String): Int = dayBetween(Date().getFetchableDateString(), date).toInt()
fun String.dayBetweenFromNowColor(): Int = dayBetweenFromNow(this)
@JvmName("dayBetweenFromNowColorOf") fun dayBetweenFromNowColor(date: String) = date.dayBetweenFromNowColor()

// Chat: message times from Date.time.
fun Long.getMessageTimeString(): String = Date(this).format("HH:mm")
@JvmName("getMessageTimeStringOf") fun getMessageTimeString(time: Long) = time.getMessageTimeString()
fun getMessageTimeStringForStatus(time: Long): String = Date(time).format("M/d HH:mm")
fun getMessageTimeStringForSection(time: Long, context: Context): String =
    DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_SHOW_WEEKDAY)
