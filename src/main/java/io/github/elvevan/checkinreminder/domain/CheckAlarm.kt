package io.github.elvevan.checkinreminder.domain

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

/**
 * One stage of the check-in chain: the moment when [minutesBefore] minutes
 * remain, and the work start it counts down to.
 */
data class CheckAlarm(val date: LocalDate, val start: LocalTime, val minutesBefore: Long) {
    /**
     * For example, a 09:00 start with 10 minutes gives 08:50. A 00:05 start with 10 gives 23:55 of
     * the previous date.
     */
    val at: LocalDateTime get() = date.atTime(start).minusMinutes(minutesBefore)
}
