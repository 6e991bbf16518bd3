package io.github.elvevan.checkinreminder.domain

import java.time.LocalTime

/** Why the worker is being notified. */
sealed interface Notice {
    data class CheckIn(val start: LocalTime, val minutesBefore: Long) : Notice

    data object Login : Notice

    data class Failed(val network: Boolean) : Notice
}
