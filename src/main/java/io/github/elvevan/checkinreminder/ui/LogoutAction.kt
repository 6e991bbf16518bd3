package io.github.elvevan.checkinreminder.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import io.github.elvevan.checkinreminder.alarm.AlarmWork
import io.github.elvevan.checkinreminder.domain.CheckResult
import java.time.LocalTime

/** Logs out and then resets the login state, the last result and its check time. */
internal class LogoutAction(
    val context: Context,
    val loggedIn: MutableState<Boolean?>,
    val result: MutableState<CheckResult?>,
    val checkedAt: MutableState<LocalTime?>,
) {
    suspend fun run() {
        // The state is cleared only after logout returns; if it throws, loggedIn, result and
        // checkedAt keep their old values.
        AlarmWork.logout(context.applicationContext)
        loggedIn.value = false
        result.value = null
        checkedAt.value = null
    }
}
