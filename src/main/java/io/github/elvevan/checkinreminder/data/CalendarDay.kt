/*
 * Holds one calendar day decoded from snake_case JSON keys; missing fields fall back to 0, null or
 * no vacations.
 */
package io.github.elvevan.checkinreminder.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CalendarDay(
    @SerialName("work_date") val workDate: String,
    @SerialName("day_off_type") val dayOffType: Int = 0,
    @SerialName("plan_start_at") val planStartAt: String? = null,
    @SerialName("vacation_data") val vacationData: List<Vacation> = emptyList(),
)
