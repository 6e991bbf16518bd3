package io.github.elvevan.checkinreminder.alarm

import android.content.Context
import android.util.Log

import io.github.elvevan.checkinreminder.data.ApiResult
import io.github.elvevan.checkinreminder.data.CallLog
import io.github.elvevan.checkinreminder.data.CookieStore
import io.github.elvevan.checkinreminder.data.HiworksClient
import io.github.elvevan.checkinreminder.data.SettingsStore
import io.github.elvevan.checkinreminder.domain.AlarmPlan
import io.github.elvevan.checkinreminder.domain.CheckAlarm
import io.github.elvevan.checkinreminder.domain.Decider
import io.github.elvevan.checkinreminder.domain.Decision
import io.github.elvevan.checkinreminder.domain.Notice
import io.github.elvevan.checkinreminder.domain.Then
import io.github.elvevan.checkinreminder.notify.Notifier

import java.time.LocalDate
import java.time.LocalDateTime

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Performs the work behind alarm wakeups. Every public entry point runs under one mutex; the
 * decisions themselves come from [Decider] and [AlarmPlan].
 *
 * Only a 401 from the commute decision shows the login notice through [AlarmPlan.afterCheck];
 * a keepalive 401 shows it directly and stops all alarms.
 */
object AlarmWork {
    private const val TAG = "AlarmWork"
    private const val CALL_TIMEOUT_SECONDS = 4L
    private const val KEEPALIVE_HOURS = 3L
    private const val RETRY_HOURS = 1L
    /**
     * Kotlin's Mutex is not reentrant, so code already holding it calls the private overloads of
     * keepAlive and replan, which never lock it again.
     */
    private val mutex = Mutex()

    /** Keepalive alarm fired: extend the window, refresh cached days, reschedule the next one. */
    suspend fun keepAlive(context: Context) = mutex.withLock {
        keepAlive(context, SettingsStore(context))
    }

    /**
     * Re-arms the keepalive when it is not scheduled, unless the last recorded call was a 401.
     */
    suspend fun ensureScheduled(context: Context) = mutex.withLock {
        val store = SettingsStore(context)
        if (AlarmScheduler.hasKeepAlive(context)) return@withLock
        // "401" is the string label() gives SessionExpired. That result has already stopped all
        // alarms, so they stay off until the stored call result changes.
        if (store.read().lastCallResult == "401") return@withLock
        keepAlive(context, store)
    }

    /**
     * Caller must hold the mutex.
     */
    private suspend fun keepAlive(context: Context, store: SettingsStore) {
        val client = client(context)
        if (client == null) {
            stop(context, store)
            return
        }
        val today = LocalDate.now()
        val result = client.calendar(today, today.plusDays(1))
        val now = LocalDateTime.now()
        Log.i(TAG, "keepalive: ${label(result)}")
        // The result is stored before acting on it, so a stop on 401 leaves "401" behind for
        // ensureScheduled to see.
        store.setLastCall(now, label(result))
        CallLog.append(context, now, "keepalive", label(result))
        when (result) {
            is ApiResult.Success -> {
                store.setDays(result.value)
                // On success the next keepalive comes 3 hours later. A failure retries after 1
                // hour, and both then replan from the stored days.
                AlarmScheduler.setKeepAlive(context, now.plusHours(KEEPALIVE_HOURS))
                replan(context, store)
            }
            ApiResult.SessionExpired -> {
                Notifier.show(context, Notice.Login)
                stop(context, store)
            }
            is ApiResult.Failed -> {
                AlarmScheduler.setKeepAlive(context, now.plusHours(RETRY_HOURS))
                replan(context, store)
            }
        }
    }

    /**
     * A checkT alarm fired. The alarm carries its calendar [CheckAlarm.date] and [CheckAlarm.start]
     * explicitly. We ask the server whether that day was worked, then [AlarmPlan.afterCheck]
     * turns the result into a notice and the next step; this method only performs the side
     * effects.
     */
    suspend fun check(context: Context, alarm: CheckAlarm) = mutex.withLock {
        val store = SettingsStore(context)
        val client = client(context)
        if (client == null) {
            stop(context, store)
            return@withLock Unit
        }
        // decide may store fresh days before it fails, so the replans below can see newer data.
        val result = decide(client, store, alarm)
        val now = LocalDateTime.now()
        Log.i(TAG, "check T-${alarm.minutesBefore}: ${label(result)}")
        store.setLastCall(now, label(result))
        CallLog.append(context, now, "checkT-${alarm.minutesBefore}", label(result))

        // Alerts are read after decide, which has already written the store.
        val outcome = AlarmPlan.afterCheck(alarm, store.read().alerts, result, now)
        outcome.notice?.let { Notifier.show(context, it) }
        when (val then = outcome.then) {
            is Then.Stage -> {
                // As in replan, no next check is stored when setCheck armed no alarm.
                val armed = AlarmScheduler.setCheck(context, then.alarm)
                store.setNextCheck(then.alarm.takeIf { armed })
            }
            Then.DayDone -> {
                // The done date is stored before replan so that AlarmPlan.next receives it.
                store.setDoneDate(alarm.date)
                replan(context, store)
            }
            Then.Replan -> replan(context, store)
            Then.Stop -> stop(context, store)
        }
    }

    /**
     * Rebuilds the remaining check alarms immediately rather than waiting for a keepalive. Only
     * touches [CheckAlarm]s — the keepalive alarm is left untouched.
     */
    suspend fun replan(context: Context) = mutex.withLock {
        val store = SettingsStore(context)
        replan(context, store)
    }

    /** Cancels every alarm and clears the stored session. */
    suspend fun logout(context: Context) = mutex.withLock {
        AlarmScheduler.cancelAll(context)
        CookieStore(context).clear()
        SettingsStore(context).clearSession()
    }

    // --- internals ---

    private suspend fun decide(
        client: HiworksClient,
        store: SettingsStore,
        alarm: CheckAlarm,
    ): ApiResult<Decision> {
        // The alarm day's calendar entry.
        val calendar = client.calendar(alarm.date, alarm.date.plusDays(1))
        val days = when (calendar) {
            is ApiResult.Success -> calendar.value
            ApiResult.SessionExpired -> return ApiResult.SessionExpired
            is ApiResult.Failed -> return ApiResult.Failed(calendar.reason)
        }
        // Days are cached even if the day lookup or workInfo call below fails.
        store.setDays(days)
        // LocalDate.toString() gives ISO yyyy-MM-dd, so workDate must use the same format to
        // match.
        val day = days.firstOrNull { it.workDate == alarm.date.toString() }
            ?: return ApiResult.Failed("no calendar entry")

        val workInfo = when (val result = client.workInfo()) {
            is ApiResult.Success -> result.value
            ApiResult.SessionExpired -> return ApiResult.SessionExpired
            is ApiResult.Failed -> return ApiResult.Failed(result.reason)
        }

        // Deadline is this day's own scheduled start, carried explicitly by the alarm.
        val decision = Decider.decide(day, workInfo, alarm.start, store.read().manualStart)
        return ApiResult.Success(decision)
    }

    private suspend fun replan(context: Context, store: SettingsStore) {
        val settings = store.read()
        val next = AlarmPlan.next(
            settings.days,
            settings.manualStart,
            LocalDateTime.now(),
            settings.doneDate,
            settings.alerts,
        )
        // When setCheck reports no alarm was armed, the stored next check is cleared so it never
        // names an alarm that isn't pending.
        if (next == null || !AlarmScheduler.setCheck(context, next)) {
            AlarmScheduler.cancelCheck(context)
            store.setNextCheck(null)
            return
        }
        store.setNextCheck(next)
    }

    private suspend fun stop(context: Context, store: SettingsStore) {
        // This also cancels the keepalive, but unlike logout it keeps the cookies and session.
        AlarmScheduler.cancelAll(context)
        store.setNextCheck(null)
    }

    private suspend fun client(context: Context): HiworksClient? {
        // Without stored cookies there is no client, and every caller stops all alarms.
        val cookies = CookieStore(context).load() ?: return null
        return HiworksClient.create(cookies, CALL_TIMEOUT_SECONDS)
    }

    /**
     * These labels are what gets stored and logged, and ensureScheduled compares against "401".
     */
    private fun label(result: ApiResult<*>): String = when (result) {
        is ApiResult.Success -> "200"
        ApiResult.SessionExpired -> "401"
        is ApiResult.Failed -> result.reason
    }
}
