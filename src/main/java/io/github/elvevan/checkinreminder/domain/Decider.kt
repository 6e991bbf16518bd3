package io.github.elvevan.checkinreminder.domain

import io.github.elvevan.checkinreminder.data.CalendarDay
import io.github.elvevan.checkinreminder.data.Vacation
import io.github.elvevan.checkinreminder.data.WorkInfo
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

/** The pure rules for when work is expected to start and what to do with an alarm. */
object Decider {
    /**
     * Resolve the day's expected start. [manualStart] is the user's override; the
     * default is the day's plan start. A day off or a full-day vacation means no
     * work; partial vacations covering the start shift it to their end time. The
     * alarm time is never fed back in.
     */
    fun expectedStart(day: CalendarDay, manualStart: LocalTime?): ExpectedStart {
        // A nonzero day-off type ends the decision before the manual override is read, so an
        // override cannot turn a day off into a work day.
        if (day.dayOffType != 0) return ExpectedStart.NoWork
        // timeType "D" marks a full-day vacation.
        if (day.vacationData.any { it.timeType == "D" }) return ExpectedStart.NoWork

        // The user's override wins over the plan. With neither present, the day is Unknown rather
        // than defaulting to some time.
        var candidate = manualStart ?: parseTime(day.planStartAt)
            ?: return ExpectedStart.Unknown("no start time")

        val partials = day.vacationData.filter { it.timeType != "D" }
        // covers() treats an unparseable start as "not covering", so one bad partial vacation
        // would be silently skipped. Bailing out avoids that.
        if (partials.any { parseTime(it.startTime) == null }) {
            return ExpectedStart.Unknown("vacation without start time")
        }

        // Follow the chain of partial vacations that shift the start. Bounded: at
        // most partials.size shifts plus the initial pass before concluding the
        // chain does not end.
        repeat(partials.size + 1) {
            // Example: candidate 09:00, vacations 09:00–11:00 and 11:00–13:00. The first pass
            // moves it to 11:00 and the second to 13:00. The third pass finds no vacation covering
            // it and returns 13:00.
            val hit = partials.firstOrNull { covers(it, candidate) }
                ?: return ExpectedStart.At(candidate)
            // covers() accepts a missing end, so a covering vacation may still have no end to
            // shift to.
            val end = parseTime(hit.endTime)
                ?: return ExpectedStart.Unknown("vacation without end time")
            candidate = end
        }
        return ExpectedStart.Unknown("vacations do not end")
    }

    /**
     * Whether the worker has checked in. Prefer the structured detail list; fall
     * back to a non-empty startAt.
     */
    fun isCheckedIn(info: WorkInfo): Boolean {
        // Check-in wins even on a day off, because decide() tests it first.
        if (info.details.any { it.type == CHECK_IN }) return true
        val start = info.startAt
        // The all-zero placeholder means no time was recorded, so it counts as not checked in.
        return !start.isNullOrBlank() && start != NO_TIME
    }

    /**
     * The actual check-in time parsed from startAt, when one has been recorded.
     * Null when the worker has not checked in or startAt cannot be parsed.
     */
    fun checkInTime(info: WorkInfo): LocalTime? {
        val start = info.startAt?.takeIf { it.isNotBlank() && it != NO_TIME } ?: return null
        return try {
            // Only the time of day is kept. isCheckedIn() can be true while this returns null.
            LocalDateTime.parse(start, DATE_TIME).toLocalTime()
        } catch (e: DateTimeParseException) {
            null
        }
    }

    fun decide(day: CalendarDay, info: WorkInfo, alarmStart: LocalTime, manualStart: LocalTime?): Decision {
        if (isCheckedIn(info)) return Decision.CheckedIn
        return when (val expected = expectedStart(day, manualStart)) {
            ExpectedStart.NoWork -> Decision.NoWork
            is ExpectedStart.Unknown -> Decision.Undetermined(expected.reason)
            // An alarm set for a different start has to be moved.
            is ExpectedStart.At ->
                if (expected.time != alarmStart) Decision.Reschedule(expected.time)
                else Decision.NotCheckedIn
        }
    }

    // True when this vacation is in effect at [at]: started at or before [at] and
    // not ended at or before it. A vacation without an end time covers everything
    // from its start on.
    private fun covers(v: Vacation, at: LocalTime): Boolean {
        val start = parseTime(v.startTime) ?: return false
        val end = parseTime(v.endTime)
        // The end is exclusive, so a vacation ending at [at] no longer covers it.
        return start <= at && (end == null || at < end)
    }

    private fun parseTime(value: String?): LocalTime? {
        if (value.isNullOrBlank()) return null
        return try {
            LocalTime.parse(value)
        } catch (e: DateTimeParseException) {
            null
        }
    }

    // The detail type that marks a check-in.
    private const val CHECK_IN = "start"

    // The startAt value when no time has been recorded.
    private const val NO_TIME = "0000-00-00 00:00:00"

    // startAt is a space-separated datetime.
    private val DATE_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
}
