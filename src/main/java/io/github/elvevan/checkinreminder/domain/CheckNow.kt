/*
 * Fetches today's calendar entry, then the work info, and combines them into one CheckResult. A
 * session expiry or failure from either call returns at once, so workInfo is only requested after
 * a matching day is found.
 */
package io.github.elvevan.checkinreminder.domain

import io.github.elvevan.checkinreminder.data.ApiResult
import io.github.elvevan.checkinreminder.data.HiworksClient
import java.time.LocalDate
import java.time.LocalTime

/** One check against live HiWorks data. Fetches only — notifying stays with the caller. */
suspend fun checkNow(
    client: HiworksClient,
    today: LocalDate,
    manualStart: LocalTime? = null,
): CheckResult {
    // Both range ends are today, so only one day is requested.
    val days = when (val res = client.calendar(today, today)) {
        is ApiResult.Success -> res.value
        ApiResult.SessionExpired -> return CheckResult.SessionExpired
        is ApiResult.Failed -> return CheckResult.Failed(res.reason)
    }
    // The match compares workDate with today's ISO text form, so a differently formatted date
    // counts as missing.
    val day = days.firstOrNull { it.workDate == today.toString() }
        ?: return CheckResult.Failed("no calendar entry for $today")
    val info = when (val res = client.workInfo()) {
        is ApiResult.Success -> res.value
        ApiResult.SessionExpired -> return CheckResult.SessionExpired
        is ApiResult.Failed -> return CheckResult.Failed(res.reason)
    }
    return CheckResult.Ok(
        date = today,
        expected = Decider.expectedStart(day, manualStart),
        checkedIn = Decider.isCheckedIn(info),
        checkedInAt = Decider.checkInTime(info),
    )
}
