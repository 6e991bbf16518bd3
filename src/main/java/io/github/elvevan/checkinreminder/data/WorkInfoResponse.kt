/*
 * Serializable envelope that holds a WorkInfo payload under its data key.
 */
package io.github.elvevan.checkinreminder.data

import kotlinx.serialization.Serializable

@Serializable
data class WorkInfoResponse(val data: WorkInfo)
