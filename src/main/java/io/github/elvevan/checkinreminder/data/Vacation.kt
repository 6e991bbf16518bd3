/*
 * Vacation record decoded from snake_case JSON keys; if start or end time is absent, it becomes
 * null.
 */
package io.github.elvevan.checkinreminder.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Vacation(
    @SerialName("time_type") val timeType: String,
    @SerialName("start_time") val startTime: String? = null,
    @SerialName("end_time") val endTime: String? = null,
)
