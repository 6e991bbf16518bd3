/*
 * Work detail entry; type becomes null when the JSON leaves it out.
 */
package io.github.elvevan.checkinreminder.data

import kotlinx.serialization.Serializable

@Serializable
data class WorkDetail(
    val type: String? = null,
)
