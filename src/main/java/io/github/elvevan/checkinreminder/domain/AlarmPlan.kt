package io.github.elvevan.checkinreminder.domain

import io.github.elvevan.checkinreminder.data.ApiResult
import io.github.elvevan.checkinreminder.data.CalendarDay
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeParseException

object AlarmPlan {

    val MINUTES_RANGE: LongRange = 1L..60L

    /**
     * Order does not matter, because nextStage sorts leads descending before picking.
     */
    val DEFAULT_ALERTS: List<Long> = listOf(10, 5, 1)
    const val MAX_ALERTS = 5

    /**
     * The first alarm still ahead of [now], going through the days in date order.
     * Days before today, days on or before [doneDate], unparsable dates and days
     * without a known start are skipped.
     */
    fun next(
        days: List<CalendarDay>,
        manualStart: LocalTime?,
        now: LocalDateTime,
        doneDate: LocalDate?,
        alerts: List<Long> = DEFAULT_ALERTS,
    ): CheckAlarm? =
        days.sortedBy { it.workDate }.firstNotNullOfOrNull { day ->
            val date = parseDate(day.workDate)
                ?: return@firstNotNullOfOrNull null
            // A day on or before doneDate is skipped even when it is today, so a finished day is
            // never re-armed.
            if (date < now.toLocalDate() || (doneDate != null && date <= doneDate)) {
                return@firstNotNullOfOrNull null
            }
            // Only ExpectedStart.At gives a clock time; any other result skips the day.
            val start = (Decider.expectedStart(day, manualStart) as? ExpectedStart.At)
                ?: return@firstNotNullOfOrNull null
            nextStage(date, start.time, alerts, now)
        }

    /** The stage with the largest lead that still lies after [now], if any. */
    fun nextStage(
        date: LocalDate,
        start: LocalTime,
        alerts: List<Long>,
        now: LocalDateTime,
    ): CheckAlarm? =
        alerts.sortedDescending()
            .map { CheckAlarm(date, start, it) }
            .firstOrNull { it.at > now }

    /**
     * What to notify and what to do next after a check fired by [alarm] returned [result].
     */
    fun afterCheck(
        alarm: CheckAlarm,
        alerts: List<Long>,
        result: ApiResult<Decision>,
        now: LocalDateTime,
    ): StageOutcome {
        // Only leads strictly smaller than the one that fired are considered, so an equal lead
        // never fires twice. With [10, 5, 1] after 10, this yields 5, or 1 if 5 has already
        // passed.
        val next = nextStage(alarm.date, alarm.start, alerts.filter { it < alarm.minutesBefore }, now)
        // Arm the next smaller stage of the same day, or finish the day when none is left.
        val then = if (next != null) Then.Stage(next) else Then.DayDone
        return when (result) {
            is ApiResult.Success -> when (val decision = result.value) {
                // Both outcomes end the day with no notice, even if smaller stages remain.
                Decision.CheckedIn, Decision.NoWork ->
                    StageOutcome(null, Then.DayDone)
                is Decision.Reschedule -> StageOutcome(null, Then.Replan)
                Decision.NotCheckedIn ->
                    StageOutcome(Notice.CheckIn(alarm.start, alarm.minutesBefore), then)
                is Decision.Undetermined ->
                    StageOutcome(Notice.Failed(false), then)
            }
            // An expired session halts the whole chain regardless of stages left, since further
            // checks cannot succeed.
            ApiResult.SessionExpired ->
                StageOutcome(Notice.Login, Then.Stop)
            is ApiResult.Failed ->
                StageOutcome(Notice.Failed(result.reason.startsWith("network")), then)
        }
    }

    private fun parseDate(value: String): LocalDate? =
        try {
            LocalDate.parse(value)
        } catch (e: DateTimeParseException) {
            null
        }
}
