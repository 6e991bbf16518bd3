package io.github.elvevan.checkinreminder.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.github.elvevan.checkinreminder.AppRule
import io.github.elvevan.checkinreminder.alarm.AlarmScheduler
import io.github.elvevan.checkinreminder.alarms
import io.github.elvevan.checkinreminder.ctx
import io.github.elvevan.checkinreminder.data.CookieStore
import io.github.elvevan.checkinreminder.data.SettingsStore
import io.github.elvevan.checkinreminder.domain.CheckAlarm
import io.github.elvevan.checkinreminder.waitForText
import java.time.LocalTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainScreenTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    private fun launch(test: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use { test() }

    private fun nextCheck() = app.settings().nextCheck

    @Test fun startWithoutSessionShowsTheLoginPanel() = launch {
        rule.waitForText("// 로그인 전")
        rule.onNodeWithText("LOGIN").assertExists()
        rule.onNodeWithText("session: none").assertExists()
    }

    @Test fun startWithSessionChecksAndArmsTheAlarms() {
        app.login()
        app.workDay(app.today, "09:00")
        launch {
            rule.waitForText("start = 09:00  // 근무 일정")
            rule.onNodeWithText("session: alive").assertExists()
            rule.waitUntil(10_000) { nextCheck() != null }
            assertTrue(AlarmScheduler.hasKeepAlive(ctx))
            assertEquals(CheckAlarm(app.today, LocalTime.of(9, 0), 10), nextCheck())
        }
    }

    @Test fun checkNowFollowsTheCheckInRecordAndTheSession() {
        app.login()
        app.workDay(app.today, "09:00")
        launch {
            rule.waitForText("checkedIn = none")
            rule.onNodeWithText("08:50").assertExists()
            app.api.checkIns[app.today] = app.today.atTime(8, 47)
            rule.onNodeWithText("▶ 지금 확인").performClick()
            rule.waitForText("checkedIn = 08:47  // 하이웍스 기록")
            rule.onNodeWithText("08:47").assertExists()
            app.api.sessions.clear()
            rule.onNodeWithText("▶ 지금 확인").performClick()
            rule.waitForText("session: expired")
            rule.onNodeWithText("다시 로그인").assertExists()
        }
    }

    @Test fun startTimeIsStoredOrClearedAndReplans() {
        app.login()
        app.workDay(app.today, "10:00")
        launch {
            rule.waitForText("start = 10:00  // 근무 일정")
            rule.onNodeWithText("startTime", substring = true).performClick()
            rule.onNodeWithText("확인").performClick()
            rule.waitForText("start = 09:00  // 직접 입력")
            assertEquals(LocalTime.of(9, 0), app.settings().manualStart)
            assertEquals(CheckAlarm(app.today, LocalTime.of(9, 0), 10), nextCheck())
            rule.onNodeWithText("startTime", substring = true).performClick()
            rule.onNodeWithText("자동").performClick()
            rule.waitForText("start = 10:00  // 근무 일정")
            assertNull(app.settings().manualStart)
            assertEquals(CheckAlarm(app.today, LocalTime.of(10, 0), 10), nextCheck())
        }
    }

    @Test fun alertsAreEditedStoredAndReplanned() {
        app.login()
        app.workDay(app.today, "09:00")
        launch {
            rule.waitForText("alerts = [T-10, T-5, T-1]")
            rule.onNodeWithText("alerts", substring = true).performClick()
            rule.onAllNodesWithText("✕").onFirst().performClick()
            rule.onNodeWithText("＋ 알림 추가").performClick()
            rule.onNode(hasSetTextAction()).performTextReplacement("61")
            rule.onNodeWithText("1~60분 사이로 입력하세요").assertExists()
            rule.onNode(hasSetTextAction()).performTextReplacement("5")
            rule.onNodeWithText("이미 있는 알림입니다").assertExists()
            rule.onNode(hasSetTextAction()).performTextReplacement("30")
            rule.onNodeWithText("추가").performClick()
            rule.onNodeWithText("T-30").assertExists()
            rule.onNodeWithText("저장").performClick()
            rule.waitForText("alerts = [T-30, T-5, T-1]")
            rule.waitUntil(10_000) { nextCheck()?.minutesBefore == 30L }
            assertEquals(listOf(30L, 5L, 1L), app.settings().alerts)
        }
    }

    @Test fun logoutStopsAlarmsAndClearsTheSessionButKeepsTheChoices() {
        app.login()
        app.workDay(app.today, "09:00")
        runBlocking {
            SettingsStore(ctx).setManualStart(LocalTime.of(8, 30))
            SettingsStore(ctx).setAlerts(listOf(20, 3))
        }
        launch {
            rule.waitForText("start = 08:30  // 직접 입력")
            rule.waitUntil(10_000) { nextCheck() != null }
            rule.onNodeWithText("로그아웃").performClick()
            rule.onAllNodesWithText("로그아웃").onLast().performClick()
            rule.waitForText("// 로그인 전")
            assertNull(CookieStore(ctx).load())
            assertNull(alarms.peekNextScheduledAlarm())
            val settings = app.settings()
            assertEquals(emptyList<Any>(), settings.days)
            assertNull(settings.lastCallResult)
            assertNull(settings.nextCheck)
            assertEquals(LocalTime.of(8, 30), settings.manualStart)
            assertEquals(listOf(20L, 3L), settings.alerts)
        }
    }
}
