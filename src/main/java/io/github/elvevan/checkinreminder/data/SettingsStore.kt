/*
 * Persists the app's settings in a Preferences DataStore named "settings" and exposes them as a
 * Flow of Settings. Every value is stored as a string (ISO dates and times, comma-joined alerts,
 * JSON for calendar days) except two longs. When a value is absent or fails to parse, the mapping
 * falls back to the Settings default rather than throwing. Each setter is its own atomic edit, and
 * clearSession wipes everything except the manual start and alert keys.
 */
package io.github.elvevan.checkinreminder.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import io.github.elvevan.checkinreminder.domain.AlarmPlan
import io.github.elvevan.checkinreminder.domain.CheckAlarm
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

private val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/**
 * A comma-joined saved value takes precedence; unparseable entries are skipped and an empty
 * result falls back to the defaults. [legacyFirst] is the old single lead-time, expanded to
 * [legacyFirst], 5 and 1.
 */
fun alertsFrom(saved: String?, legacyFirst: Long?): List<Long> = when {
    // For example, "10,x,3" gives [10, 3], while "" and "x" give no numbers and so fall back to
    // the defaults.
    saved != null -> saved.split(",").mapNotNull { it.toLongOrNull() }.ifEmpty { AlarmPlan.DEFAULT_ALERTS }
    // This is reached only when no comma-joined value was saved; a legacy 15 becomes [15, 5, 1].
    legacyFirst != null -> listOf(legacyFirst, 5L, 1L)
    else -> AlarmPlan.DEFAULT_ALERTS
}

class SettingsStore(context: Context) {

    private val dataStore = context.applicationContext.settingsDataStore

    /**
     * Re-emits whenever the stored preferences change; read takes just the current value.
     */
    val settings: Flow<Settings> = dataStore.data.map { prefs ->
        Settings(
            manualStart = prefs[MANUAL_START]?.parseOrNull { LocalTime.parse(it) },
            alerts = alertsFrom(prefs[ALERTS], prefs[FIRST_MINUTES]),
            days = prefs[DAYS]?.parseOrNull { json.decodeFromString(DAYS_SERIALIZER, it) }
                ?: emptyList(),
            doneDate = prefs[DONE_DATE]?.parseOrNull { LocalDate.parse(it) },
            nextCheck = prefs[NEXT_DATE]?.parseOrNull { LocalDate.parse(it) }?.let { date ->
                val start = prefs[NEXT_START]?.parseOrNull { LocalTime.parse(it) } ?: return@let null
                // nextCheck is set only when date, start and minutes are all present and the date
                // and start parse; any gap makes it null.
                val minutes = prefs[NEXT_MINUTES] ?: return@let null
                CheckAlarm(date, start, minutes)
            },
            lastCallAt = prefs[LAST_CALL_AT]?.parseOrNull { LocalDateTime.parse(it) },
            lastCallResult = prefs[LAST_CALL_RESULT],
        )
    }

    suspend fun read(): Settings = settings.first()

    suspend fun setManualStart(time: LocalTime?) = dataStore.edit { prefs ->
        if (time == null) prefs.remove(MANUAL_START) else prefs[MANUAL_START] = time.toString()
    }

    /**
     * Alerts are stored largest first, so [1, 10, 5] becomes "10,5,1". The legacy key is dropped
     * because a saved list always wins in alertsFrom.
     */
    suspend fun setAlerts(alerts: List<Long>) = dataStore.edit { prefs ->
        prefs[ALERTS] = alerts.sortedDescending().joinToString(",")
        prefs.remove(FIRST_MINUTES)
    }

    suspend fun setDays(days: List<CalendarDay>) = dataStore.edit { prefs ->
        prefs[DAYS] = json.encodeToString(DAYS_SERIALIZER, days)
    }

    suspend fun setDoneDate(date: LocalDate) = dataStore.edit { prefs ->
        prefs[DONE_DATE] = date.toString()
    }

    /**
     * A null alarm removes all three keys together, matching the read side, which needs every one
     * of them.
     */
    suspend fun setNextCheck(alarm: CheckAlarm?) = dataStore.edit { prefs ->
        if (alarm == null) {
            prefs.remove(NEXT_DATE)
            prefs.remove(NEXT_START)
            prefs.remove(NEXT_MINUTES)
        } else {
            prefs[NEXT_DATE] = alarm.date.toString()
            prefs[NEXT_START] = alarm.start.toString()
            prefs[NEXT_MINUTES] = alarm.minutesBefore
        }
    }

    suspend fun setLastCall(at: LocalDateTime, result: String) = dataStore.edit { prefs ->
        prefs[LAST_CALL_AT] = at.toString()
        prefs[LAST_CALL_RESULT] = result
    }

    /** Clears the session data, keeping only the manual start time and the alert settings. */
    suspend fun clearSession() = dataStore.edit { prefs ->
        val manualStart = prefs[MANUAL_START]
        val alerts = prefs[ALERTS]
        val firstMinutes = prefs[FIRST_MINUTES]
        // The three kept values are read before the clear and written back after it, so the legacy
        // lead-time survives too and alertsFrom gives the same alerts afterwards.
        prefs.clear()
        manualStart?.let { prefs[MANUAL_START] = it }
        alerts?.let { prefs[ALERTS] = it }
        firstMinutes?.let { prefs[FIRST_MINUTES] = it }
    }

    /**
     * Any exception from the parser, such as a malformed date, becomes null instead of failing the
     * whole Flow mapping.
     */
    private inline fun <T> String.parseOrNull(parse: (String) -> T): T? =
        runCatching { parse(this) }.getOrNull()

    private companion object {
        val MANUAL_START = stringPreferencesKey("manual_start")
        val ALERTS = stringPreferencesKey("alerts")
        // Holds the legacy single lead-time, which is read only when ALERTS is absent.
        val FIRST_MINUTES = longPreferencesKey("first_minutes")
        val DAYS = stringPreferencesKey("days")
        val DONE_DATE = stringPreferencesKey("done_date")
        val NEXT_DATE = stringPreferencesKey("next_date")
        val NEXT_START = stringPreferencesKey("next_start")
        val NEXT_MINUTES = longPreferencesKey("next_minutes")
        val LAST_CALL_AT = stringPreferencesKey("last_call_at")
        val LAST_CALL_RESULT = stringPreferencesKey("last_call_result")
        val DAYS_SERIALIZER = ListSerializer(CalendarDay.serializer())
        // Unknown keys are ignored, so saved JSON with fields that CalendarDay lacks still
        // decodes.
        val json = Json { ignoreUnknownKeys = true }
    }
}
