package io.github.elvevan.checkinreminder.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Calendar payload holding the user's work days. */
@Serializable
data class CalendarData(
    @SerialName("user_work_data") val userWorkData: List<CalendarDay> = emptyList(),
)
