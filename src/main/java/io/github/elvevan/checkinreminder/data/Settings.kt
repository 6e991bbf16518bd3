/*
 * Holds an immutable snapshot of everything SettingsStore persists; each default is what a missing
 * or unparseable saved value turns into.
 */
package io.github.elvevan.checkinreminder.data

import io.github.elvevan.checkinreminder.domain.AlarmPlan
import io.github.elvevan.checkinreminder.domain.CheckAlarm
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

data class Settings(
    val manualStart: LocalTime? = null,
    val alerts: List<Long> = AlarmPlan.DEFAULT_ALERTS,
    val days: List<CalendarDay> = emptyList(),
    val doneDate: LocalDate? = null,
    val nextCheck: CheckAlarm? = null,
    val lastCallAt: LocalDateTime? = null,
    val lastCallResult: String? = null,
)
