package io.github.elvevan.checkinreminder.domain

import java.time.LocalTime

/** When work is expected to start. */
sealed interface ExpectedStart {
    /**
     * The start after any partial-vacation shifts.
     */
    data class At(val time: LocalTime) : ExpectedStart

    /** Day off or full-day vacation. */
    data object NoWork : ExpectedStart

    /** Something we could not interpret. */
    data class Unknown(val reason: String) : ExpectedStart
}
