/*
 * Work record for a required date string; an absent start_at becomes null and absent details
 * become an empty list.
 */
package io.github.elvevan.checkinreminder.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WorkInfo(
    val date: String,
    @SerialName("start_at") val startAt: String? = null,
    val details: List<WorkDetail> = emptyList(),
)
