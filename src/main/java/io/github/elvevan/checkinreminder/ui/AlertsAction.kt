/*
 * Saves the chosen alert list, then replans the alarms through the application context; run
 * suspends, so it must be called from a coroutine.
 */
package io.github.elvevan.checkinreminder.ui

import android.content.Context
import io.github.elvevan.checkinreminder.alarm.AlarmWork
import io.github.elvevan.checkinreminder.data.SettingsStore

/** Stores the chosen alerts and replans the alarms. */
internal class AlertsAction(
    val settingsStore: SettingsStore,
    val alerts: List<Long>,
    val context: Context,
) {
    suspend fun run() {
        settingsStore.setAlerts(alerts)
        // This runs only after setAlerts has returned.
        AlarmWork.replan(context.applicationContext)
    }
}
