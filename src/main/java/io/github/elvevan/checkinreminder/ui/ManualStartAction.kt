/*
 * Applies a manual start time in three steps: save it, replan the alarms, then run check with the
 * shared busy, login, result and check-time states.
 */
package io.github.elvevan.checkinreminder.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import io.github.elvevan.checkinreminder.alarm.AlarmWork
import io.github.elvevan.checkinreminder.data.CookieStore
import io.github.elvevan.checkinreminder.data.SettingsStore
import io.github.elvevan.checkinreminder.domain.CheckResult
import java.time.LocalTime
import kotlinx.coroutines.CoroutineScope

/** Stores the manually chosen start time, replans the alarms and runs a new check. */
internal class ManualStartAction(
    val settingsStore: SettingsStore,
    val time: LocalTime?,
    val context: Context,
    val scope: CoroutineScope,
    val busy: MutableState<Boolean>,
    val store: CookieStore,
    val loggedIn: MutableState<Boolean?>,
    val result: MutableState<CheckResult?>,
    val checkedAt: MutableState<LocalTime?>,
) {
    suspend fun run() {
        // A null time is passed unchanged to setManualStart.
        settingsStore.setManualStart(time)
        AlarmWork.replan(context.applicationContext)
        // The check runs last, after the time has been saved and the alarms replanned.
        check(scope, busy, store, settingsStore, loggedIn, result, checkedAt)
    }
}
