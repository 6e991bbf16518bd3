package io.github.elvevan.checkinreminder.domain

/** What the alarm chain does after a check. */
sealed interface Then {
    /** Arm [alarm], the next stage of the same day. */
    data class Stage(val alarm: CheckAlarm) : Then

    data object DayDone : Then

    data object Replan : Then

    data object Stop : Then
}
