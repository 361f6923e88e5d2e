/*
 * Converts epoch milliseconds to and from LocalDateTime in the system's current time zone, formats
 * times as text, and checks email strings with a regex; formatTime goes through
 * Long.toLocalDateTime and dateTimeFormat, which appendDateTimePattern builds.
 */
package utils

import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.format
import kotlinx.datetime.format.DateTimeFormat
import kotlinx.datetime.format.DateTimeFormatBuilder
import kotlinx.datetime.format.char
import kotlinx.datetime.format.optional
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

object Util {
    /**
     * Writes the ISO date, a space and hour:minute, then ":ss" only when seconds are not zero,
     * since the optional section is skipped at its default value.
     */
    private val dateTimeFormat: DateTimeFormat<LocalDateTime> = LocalDateTime.Format {
        appendDateTimePattern()
    }

    @JvmStatic
    fun isValidEmail(email: String): Boolean {
        val regex = "^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}$"
        return Regex(regex).matches(email)
    }

    /**
     * The result depends on the zone at call time, so the same millis can print differently on
     * another machine.
     */
    fun formatTime(millis: Long): String {
        return millis.toLocalDateTime()
            .format(dateTimeFormat)
    }

    @JvmStatic
    fun LocalDateTime.toEpochMillis(): Long {
        return toInstant(TimeZone.currentSystemDefault())
            .toEpochMilliseconds()
    }

    @JvmStatic
    fun Long.toLocalDateTime(): LocalDateTime {
        return Instant.fromEpochMilliseconds(this)
            .toLocalDateTime(TimeZone.currentSystemDefault())
    }

    private fun DateTimeFormatBuilder.WithDateTime.appendTimeSeconds() {
        char(':')
        second()
    }

    private fun DateTimeFormatBuilder.WithDateTime.appendDateTimePattern() {
        date(LocalDate.Formats.ISO)
        char(' ')
        hour()
        char(':')
        minute()
        optional {
            appendTimeSeconds()
        }
    }
}
