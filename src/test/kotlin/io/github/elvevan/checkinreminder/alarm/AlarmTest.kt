package io.github.elvevan.checkinreminder.alarm

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.github.elvevan.checkinreminder.AppRule
import io.github.elvevan.checkinreminder.R
import io.github.elvevan.checkinreminder.alarms
import io.github.elvevan.checkinreminder.ctx
import io.github.elvevan.checkinreminder.data.CookieStore
import io.github.elvevan.checkinreminder.domain.CheckAlarm
import io.github.elvevan.checkinreminder.domain.Notice
import io.github.elvevan.checkinreminder.notify.Notifier
import io.github.elvevan.checkinreminder.ui.MainActivity
import java.io.File
import java.time.Duration
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AlarmTest {
    @get:Rule val app = AppRule()
    private val notifications get() = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
    private val nine = LocalTime.of(9, 0)

    private fun fireKeepAlive() {
        AlarmScheduler.setKeepAlive(ctx, LocalDateTime.now())
        app.fire(alarms.scheduledAlarms.single { it.alarmClockInfo == null })
    }

    /** Hours from now to the pending keep-alive alarm. */
    private fun keepAliveHours(): Long {
        val at = alarms.scheduledAlarms.single { it.alarmClockInfo == null }.triggerAtMs
        return Duration.between(LocalDateTime.now().atZone(ZoneId.systemDefault()).toInstant(), java.time.Instant.ofEpochMilli(at))
            .plusMinutes(1).toHours()
    }

    @Test fun keepAliveStoresTheDaysAndArmsTheNextAlarms() {
        app.login()
        app.workDay(app.today, "09:00")
        app.workDay(app.today.plusDays(5), "09:00")
        fireKeepAlive()
        val settings = app.settings()
        assertEquals(listOf(app.today.toString()), settings.days.map { it.workDate })
        assertEquals("200", settings.lastCallResult)
        assertEquals(CheckAlarm(app.today, nine, 10), settings.nextCheck)
        assertEquals(3, keepAliveHours())
        assertTrue(File(ctx.filesDir, "calls.log").readText().contains("keepalive 200"))
    }

    @Test fun keepAliveRetriesInAnHourAfterAFailure() {
        app.login()
        app.api.close()
        fireKeepAlive()
        assertTrue(app.settings().lastCallResult!!.startsWith("network"))
        assertEquals(1, keepAliveHours())
    }

    @Test fun keepAliveWithAnExpiredSessionAsksForLoginAndStopsEveryAlarm() {
        CookieStore(ctx).save("expired")
        AlarmScheduler.setCheck(ctx, CheckAlarm(app.today, nine, 10))
        fireKeepAlive()
        assertEquals("다시 로그인하세요", shadowOf(notifications.single()).contentTitle)
        assertEquals(emptyList<Any>(), alarms.scheduledAlarms)
        assertEquals("401", app.settings().lastCallResult)
    }

    @Test fun checkAlarmWithoutCheckInRemindsAndArmsTheNextStage() {
        app.login()
        app.workDay(app.today, "09:00")
        AlarmScheduler.setCheck(ctx, CheckAlarm(app.today, nine, 10))
        app.fire(alarms.peekNextScheduledAlarm())
        assertEquals("09:00 출근까지 10분 남았습니다. 아직 출근 기록이 없습니다.", shadowOf(notifications.single()).contentText)
        assertEquals(CheckAlarm(app.today, nine, 5), app.settings().nextCheck)
        assertEquals(
            app.today.atTime(8, 55).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
            alarms.peekNextScheduledAlarm()!!.alarmClockInfo!!.triggerTime,
        )
    }

    @Test fun checkAlarmAfterCheckInPostsNothingAndMovesToTheNextDay() {
        app.login()
        app.workDay(app.today, "09:00")
        app.workDay(app.today.plusDays(1), "09:30")
        app.api.checkIns[app.today] = app.today.atTime(8, 47)
        AlarmScheduler.setCheck(ctx, CheckAlarm(app.today, nine, 10))
        app.fire(alarms.peekNextScheduledAlarm())
        assertEquals(emptyList<Any>(), notifications)
        assertEquals(app.today, app.settings().doneDate)
        assertEquals(CheckAlarm(app.today.plusDays(1), LocalTime.of(9, 30), 10), app.settings().nextCheck)
    }

    @Test fun noticesAndTheAlarmClockOpenTheApp() {
        listOf(Notice.CheckIn(nine, 5), Notice.Login, Notice.Failed(true)).forEach { Notifier.show(ctx, it) }
        AlarmScheduler.setCheck(ctx, CheckAlarm(app.today, nine, 10))
        val taps = notifications.map { it.contentIntent } + alarms.peekNextScheduledAlarm()!!.alarmClockInfo!!.showIntent
        assertEquals(4, taps.size)
        assertTrue(notifications.all { it.smallIcon.resId == R.drawable.ic_notification })
        taps.forEach { tap ->
            tap.send()
            assertEquals(MainActivity::class.java.name, shadowOf(ctx as Application).nextStartedActivity.component!!.className)
        }
    }

    @Test fun aCheckAlarmWithMissingOrBadExtrasIsDropped() {
        val intent = Intent(AlarmScheduler.ACTION_CHECK).putExtra("date", app.today.toString()).putExtra("start", "09:00")
        assertNull(AlarmScheduler.checkAlarm(intent))
        assertNull(AlarmScheduler.checkAlarm(Intent(intent).putExtra("minutes_before", 61L)))
        assertNull(AlarmScheduler.checkAlarm(Intent(intent).putExtra("minutes_before", 5L).putExtra("start", "9h")))
        assertEquals(CheckAlarm(app.today, nine, 5), AlarmScheduler.checkAlarm(Intent(intent).putExtra("minutes_before", 5L)))
    }
}
