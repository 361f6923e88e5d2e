/*
 * Turns calendar values into English display text: a full month name followed by the year, and a
 * three-letter weekday name, using a fixed locale rather than the device's.
 */
package widgets.calendar

import com.kizitonwose.calendar.core.YearMonth
import java.time.DayOfWeek
import java.time.format.TextStyle
import java.util.Locale

fun formatYearMonth(yearMonth: YearMonth, dayOfWeek: Boolean, dayOfMonth: Int): String {

    val monthName = yearMonth.month.getDisplayName(TextStyle.FULL, Locale.US)

    return "$monthName ${yearMonth.year}"
}

fun formatDayOfWeek(dayOfWeek: DayOfWeek, s: Boolean, short: Boolean, index: Int): String {

    return dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.ENGLISH)
}
