/*
 * Wraps the activity-result callback as an object that holds the screen's mutable states,
 * coroutine scope and stores. Each incoming result is handed, with all of these, to
 * onActivityResult. Because it implements (ActivityResult) -> Unit, it can be passed anywhere that
 * function type is expected.
 */
package io.github.elvevan.checkinreminder.ui

import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import io.github.elvevan.checkinreminder.data.CookieStore
import io.github.elvevan.checkinreminder.data.SettingsStore
import io.github.elvevan.checkinreminder.domain.CheckResult
import java.time.LocalTime
import kotlinx.coroutines.CoroutineScope

/** Forwards an activity result, together with the captured screen state, to [onActivityResult]. */
class MainActivityResultLambda(
    val loggedIn: MutableState<Boolean?>,
    val scope: CoroutineScope,
    val busy: MutableState<Boolean>,
    val cookieStore: CookieStore,
    val settingsStore: SettingsStore,
    val result: MutableState<CheckResult?>,
    val checkedAt: MutableState<LocalTime?>,
) : (ActivityResult) -> Unit {
    /**
     * The arguments are positional: the captured values follow onActivityResult's parameter order,
     * and the incoming result goes last.
     */
    override fun invoke(activityResult: ActivityResult) = onActivityResult(loggedIn, scope, busy, cookieStore, settingsStore, result, checkedAt, activityResult)
}
