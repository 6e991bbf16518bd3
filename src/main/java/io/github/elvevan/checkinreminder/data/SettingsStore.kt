package io.github.elvevan.checkinreminder.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import io.github.elvevan.checkinreminder.domain.AlarmPlan

/**
 * There is one DataStore per process for the "settings" file. A second instance on the same file
 * is an error.
 */
private val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/**
 * A comma-joined saved value takes precedence; unparseable entries are skipped and an empty
 * result falls back to the defaults. [legacyFirst] is the old single lead-time, expanded to
 * [legacyFirst], 5 and 1.
 */
fun alertsFrom(saved: String?, legacyFirst: Long?): List<Long> = when {
    // For "10,x,3" this gives [10, 3]. For "" or "x" it gives the defaults.
    saved != null -> saved.split(",").mapNotNull { it.toLongOrNull() }.ifEmpty { AlarmPlan.DEFAULT_ALERTS }
    // A legacy value of 15 gives [15, 5, 1].
    legacyFirst != null -> listOf(legacyFirst, 5L, 1L)
    else -> AlarmPlan.DEFAULT_ALERTS
}
