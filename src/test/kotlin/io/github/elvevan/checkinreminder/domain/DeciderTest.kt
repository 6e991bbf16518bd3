package io.github.elvevan.checkinreminder.domain

import io.github.elvevan.checkinreminder.data.CalendarDay
import io.github.elvevan.checkinreminder.data.Vacation
import io.github.elvevan.checkinreminder.data.WorkDetail
import io.github.elvevan.checkinreminder.data.WorkInfo
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DeciderTest {
    private fun t(value: String) = LocalTime.parse(value)
    private fun day(start: String? = "09:00", off: Int = 0, vararg vacations: Vacation) =
        CalendarDay("2026-12-17", off, start, vacations.toList())
    private fun info(startAt: String?, vararg details: String) = WorkInfo("2026-12-17", startAt, details.map { WorkDetail(it) })
    private val notIn = info("0000-00-00 00:00:00")

    @Test fun aDayOffOrAFullDayVacationIsNoWorkWhateverTheManualStart() {
        assertEquals(ExpectedStart.NoWork, Decider.expectedStart(day(off = 1), t("08:00")))
        assertEquals(ExpectedStart.NoWork, Decider.expectedStart(day(vacations = arrayOf(Vacation("D"))), t("08:00")))
    }

    @Test fun theManualStartWinsOverThePlanAndWithNeitherTheStartIsUnknown() {
        assertEquals(ExpectedStart.At(t("08:00")), Decider.expectedStart(day("09:00"), t("08:00")))
        assertEquals(ExpectedStart.Unknown("no start time"), Decider.expectedStart(day(null), null))
    }

    @Test fun chainedPartialVacationsMoveTheStartToTheLastEnd() {
        val chain = day("09:00", 0, Vacation("H", "11:00", "13:00"), Vacation("H", "09:00", "11:00"), Vacation("H", "08:00", "09:00"))
        assertEquals(ExpectedStart.At(t("13:00")), Decider.expectedStart(chain, null))
    }

    @Test fun aVacationWithoutStartOrCoveringWithoutEndLeavesTheStartUnknown() {
        assertEquals(
            ExpectedStart.Unknown("vacation without start time"),
            Decider.expectedStart(day("09:00", 0, Vacation("H", null, "12:00")), null),
        )
        assertEquals(
            ExpectedStart.Unknown("vacation without end time"),
            Decider.expectedStart(day("09:00", 0, Vacation("H", "08:00", null)), null),
        )
    }

    @Test fun decideLooksAtTheCheckInFirstThenTheStart() {
        assertEquals(Decision.CheckedIn, Decider.decide(day(off = 1), info(null, "start"), t("09:00"), null))
        assertEquals(Decision.NoWork, Decider.decide(day(off = 1), notIn, t("09:00"), null))
        assertEquals(Decision.Undetermined("no start time"), Decider.decide(day(null), notIn, t("09:00"), null))
        assertEquals(Decision.Reschedule(t("08:30")), Decider.decide(day(), notIn, t("09:00"), t("08:30")))
        assertEquals(Decision.NotCheckedIn, Decider.decide(day(), notIn, t("09:00"), null))
    }

    @Test fun theCheckInComesFromTheDetailsOrARealStartAt() {
        assertTrue(Decider.isCheckedIn(info("2026-12-17 08:47:00")))
        assertFalse(Decider.isCheckedIn(notIn))
        assertEquals(t("08:47"), Decider.checkInTime(info("2026-12-17 08:47:00")))
        assertNull(Decider.checkInTime(info("08:47")))
    }
}
