package io.github.elvevan.checkinreminder.domain

import io.github.elvevan.checkinreminder.data.ApiResult
import io.github.elvevan.checkinreminder.data.CalendarDay
import java.time.LocalDate
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AlarmPlanTest {
    private val today = LocalDate.of(2026, 12, 17)
    private val nine = LocalTime.of(9, 0)
    private val now = today.atTime(7, 0)

    @Test fun nextSkipsPastDoneUnreadableAndStartlessDays() {
        val days = listOf(
            CalendarDay(today.plusDays(3).toString(), planStartAt = "09:00"),
            CalendarDay(today.minusDays(1).toString(), planStartAt = "09:00"),
            CalendarDay(today.toString(), planStartAt = "09:00"),
            CalendarDay("someday", planStartAt = "09:00"),
            CalendarDay(today.plusDays(1).toString()),
            CalendarDay(today.plusDays(2).toString(), planStartAt = "10:00"),
        )
        assertEquals(CheckAlarm(today.plusDays(2), LocalTime.of(10, 0), 10), AlarmPlan.next(days, null, now, today))
    }

    @Test fun nextStagePicksTheLargestLeadStillAhead() {
        assertEquals(CheckAlarm(today, nine, 5), AlarmPlan.nextStage(today, nine, listOf(1, 10, 5), today.atTime(8, 52)))
        assertNull(AlarmPlan.nextStage(today, nine, listOf(1, 10, 5), today.atTime(8, 59)))
    }

    @Test fun afterCheckTurnsEachResultIntoANoticeAndTheNextStep() {
        val alarm = CheckAlarm(today, nine, 10)
        val alerts = listOf(10L, 5L, 1L)
        fun after(result: ApiResult<Decision>, at: CheckAlarm = alarm) = AlarmPlan.afterCheck(at, alerts, result, today.atTime(8, 50))
        val fiveBefore = Then.Stage(CheckAlarm(today, nine, 5))

        assertEquals(StageOutcome(Notice.CheckIn(nine, 10), fiveBefore), after(ApiResult.Success(Decision.NotCheckedIn)))
        assertEquals(
            StageOutcome(Notice.CheckIn(nine, 1), Then.DayDone),
            after(ApiResult.Success(Decision.NotCheckedIn), CheckAlarm(today, nine, 1)),
        )
        assertEquals(StageOutcome(null, Then.DayDone), after(ApiResult.Success(Decision.CheckedIn)))
        assertEquals(StageOutcome(null, Then.DayDone), after(ApiResult.Success(Decision.NoWork)))
        assertEquals(StageOutcome(null, Then.Replan), after(ApiResult.Success(Decision.Reschedule(LocalTime.of(10, 0)))))
        assertEquals(StageOutcome(Notice.Failed(false), fiveBefore), after(ApiResult.Success(Decision.Undetermined("x"))))
        assertEquals(StageOutcome(Notice.Login, Then.Stop), after(ApiResult.SessionExpired))
        assertEquals(StageOutcome(Notice.Failed(true), fiveBefore), after(ApiResult.Failed("network: IOException")))
        assertEquals(StageOutcome(Notice.Failed(false), fiveBefore), after(ApiResult.Failed("HTTP 500")))
    }
}
