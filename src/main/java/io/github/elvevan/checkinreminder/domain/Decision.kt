package io.github.elvevan.checkinreminder.domain

import java.time.LocalTime

/** What to do with an alarm, given everything known about the day. */
sealed interface Decision {
    data object CheckedIn : Decision

    data object NotCheckedIn : Decision

    /**
     * Move the alarm to [time], the resolved expected start.
     */
    data class Reschedule(val time: LocalTime) : Decision

    data object NoWork : Decision

    data class Undetermined(val reason: String) : Decision
}
