/*
 * Decodes the top-level JSON object, whose required "data" key holds the calendar payload.
 */
package io.github.elvevan.checkinreminder.data

import kotlinx.serialization.Serializable

@Serializable
data class CalendarResponse(val data: CalendarData)
