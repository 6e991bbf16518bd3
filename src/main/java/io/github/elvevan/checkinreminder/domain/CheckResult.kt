package io.github.elvevan.checkinreminder.domain

import java.time.LocalDate
import java.time.LocalTime

/** What consuming one check produced. */
sealed interface CheckResult {
    /**
     * The check completed. [checkedInAt] is the recorded check-in time, if any.
     */
    data class Ok(
        val date: LocalDate,
        val expected: ExpectedStart,
        val checkedIn: Boolean,
        val checkedInAt: LocalTime?,
    ) : CheckResult

    /** The session has expired. */
    data object SessionExpired : CheckResult

    /** The check could not complete. */
    data class Failed(val reason: String) : CheckResult
}
