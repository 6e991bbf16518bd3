/*
 * Turns a CheckAlarm into an exact alarm-clock broadcast to AlarmReceiver, sets a separate exact
 * wake-up keep-alive broadcast, and reads the check back from the delivered intent. setCheck
 * writes the date, start time and minutes as extras, and checkAlarm parses them, so both must
 * agree on keys and formats. Each broadcast PendingIntent is matched by its action with request
 * code 0, so at most one check and one keep-alive exist. Both setters ask canSchedule first and
 * return false without setting anything when exact alarms are refused.
 */
package io.github.elvevan.checkinreminder.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import io.github.elvevan.checkinreminder.domain.AlarmPlan
import io.github.elvevan.checkinreminder.domain.CheckAlarm
import io.github.elvevan.checkinreminder.ui.MainActivity
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeParseException

/**
 * Schedules the exact check alarm and the keep-alive alarm.
 */
object AlarmScheduler {

    private const val TAG = "AlarmScheduler"
    const val ACTION_CHECK = "io.github.elvevan.checkinreminder.CHECK"
    const val ACTION_KEEPALIVE = "io.github.elvevan.checkinreminder.KEEPALIVE"

    /**
     * These keys are shared by setCheck and checkAlarm; renaming one side makes every delivered
     * check fail to parse, and the receiver then drops it.
     */
    private const val EXTRA_DATE = "date"
    private const val EXTRA_START = "start"
    private const val EXTRA_MINUTES = "minutes_before"

    /**
     * Sets an exact alarm-clock alarm for [alarm] (status bar content tap opens the app).
     * @return false (and logs) if exact alarms are not permitted.
     */
    fun setCheck(context: Context, alarm: CheckAlarm): Boolean {
        val am = manager(context)!!
        if (!canSchedule(am)) return false

        // Tapping the status bar alarm-clock icon opens the app.
        val showApp = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // toString gives ISO text, which LocalDate.parse and LocalTime.parse in checkAlarm read
        // back unchanged.
        val intent = intent(context, ACTION_CHECK)
            .putExtra(EXTRA_DATE, alarm.date.toString())
            .putExtra(EXTRA_START, alarm.start.toString())
            .putExtra(EXTRA_MINUTES, alarm.minutesBefore)
        // Extras are not part of PendingIntent matching, so FLAG_UPDATE_CURRENT rewrites the
        // extras of any existing check instead of adding a second one.
        val pi = pending(context, intent)

        am.setAlarmClock(AlarmManager.AlarmClockInfo(millis(alarm.at), showApp), pi)
        return true
    }

    /** Sets the exact keep-alive alarm at [at]. @return false if exact alarms are not permitted. */
    fun setKeepAlive(context: Context, at: LocalDateTime): Boolean {
        val am = manager(context)!!
        if (!canSchedule(am)) return false
        am.setExactAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            millis(at),
            pending(context, intent(context, ACTION_KEEPALIVE)),
        )
        return true
    }

    fun cancelCheck(context: Context) = cancel(context, ACTION_CHECK)

    fun cancelAll(context: Context) {
        cancel(context, ACTION_CHECK)
        cancel(context, ACTION_KEEPALIVE)
    }

    fun hasKeepAlive(context: Context): Boolean =
        existing(context, ACTION_KEEPALIVE) != null

    fun checkAlarm(intent: Intent): CheckAlarm? {
        val date = intent.getStringExtra(EXTRA_DATE) ?: return null
        val start = intent.getStringExtra(EXTRA_START) ?: return null
        // A missing extra reads as 0L and must pass MINUTES_RANGE like any other value; a count
        // outside the range yields null.
        val minutes = intent.getLongExtra(EXTRA_MINUTES, 0L).takeIf { it in AlarmPlan.MINUTES_RANGE }
            ?: return null
        return try {
            CheckAlarm(LocalDate.parse(date), LocalTime.parse(start), minutes)
        } catch (_: DateTimeParseException) {
            null
        }
    }

    /** Exact alarms are allowed below Android 12 and when the special access is granted. */
    fun canSchedule(am: AlarmManager): Boolean {
        // The version test short-circuits, so canScheduleExactAlarms, added in Android 12, is
        // never called on older releases.
        val allowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()
        if (!allowed) Log.w(TAG, "exact alarms not allowed")
        return allowed
    }

    private fun cancel(context: Context, action: String) {
        val pi = existing(context, action) ?: return
        manager(context)!!.cancel(pi)
        // Cancelling the PendingIntent itself makes a later existing lookup return null, so
        // hasKeepAlive reports false after cancelAll.
        pi.cancel()
    }

    /**
     * FLAG_NO_CREATE makes this return null when no matching PendingIntent exists.
     */
    private fun existing(context: Context, action: String): PendingIntent? =
        PendingIntent.getBroadcast(
            context,
            0,
            intent(context, action),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE,
        )

    private fun pending(context: Context, intent: Intent): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    private fun intent(context: Context, action: String): Intent =
        Intent(context, AlarmReceiver::class.java).setAction(action)

    private fun manager(context: Context) = context.getSystemService(AlarmManager::class.java)

    /**
     * The device's zone at the moment of scheduling fixes the instant, so a later zone change does
     * not move an alarm already set.
     */
    private fun millis(at: LocalDateTime): Long =
        at.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
}
