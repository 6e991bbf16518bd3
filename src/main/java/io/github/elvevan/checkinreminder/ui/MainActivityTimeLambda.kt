/*
 * Packages the time-picker callback as a (LocalTime?) -> Unit object that holds the screen's
 * states, scope, context and stores. Each picked time, which may be null, is handed with them to
 * onTimePicked.
 */
package io.github.elvevan.checkinreminder.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import io.github.elvevan.checkinreminder.data.CookieStore
import io.github.elvevan.checkinreminder.data.SettingsStore
import io.github.elvevan.checkinreminder.domain.CheckResult
import java.time.LocalTime
import kotlinx.coroutines.CoroutineScope

/** Forwards a picked time, together with the captured screen state, to [onTimePicked]. */
class MainActivityTimeLambda(
    val scope: CoroutineScope,
    val busy: MutableState<Boolean>,
    val settingsStore: SettingsStore,
    val context: Context,
    val loggedIn: MutableState<Boolean?>,
    val cookieStore: CookieStore,
    val result: MutableState<CheckResult?>,
    val checkedAt: MutableState<LocalTime?>,
    val showPicker: MutableState<Boolean>,
) : (LocalTime?) -> Unit {
    /**
     * The arguments are positional: the captured values follow onTimePicked's parameter order,
     * including the picker's visibility state, and the picked time goes last.
     */
    override fun invoke(time: LocalTime?) = onTimePicked(scope, busy, settingsStore, context, loggedIn, cookieStore, result, checkedAt, showPicker, time)
}
