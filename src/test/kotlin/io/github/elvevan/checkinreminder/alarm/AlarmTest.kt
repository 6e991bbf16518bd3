package io.github.elvevan.checkinreminder.alarm

import android.app.NotificationManager
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.github.elvevan.checkinreminder.AppRule
import io.github.elvevan.checkinreminder.alarms
import io.github.elvevan.checkinreminder.ctx
import io.github.elvevan.checkinreminder.domain.CheckAlarm
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AlarmTest {
    @get:Rule val app = AppRule()
    private val notifications get() = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications

    @Test fun checkAlarmWithoutCheckInRemindsAndArmsTheNextStage() {
        app.login()
        app.workDay(app.today, "09:00")
        AlarmScheduler.setCheck(ctx, CheckAlarm(app.today, LocalTime.of(9, 0), 10))
        app.fire(alarms.peekNextScheduledAlarm())
        assertEquals(1, notifications.size)
        println(shadowOf(notifications[0]).contentText)
        assertEquals(CheckAlarm(app.today, LocalTime.of(9, 0), 5), app.settings().nextCheck)
    }
}
