package io.github.elvevan.checkinreminder

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.github.elvevan.checkinreminder.data.CookieStore
import io.github.elvevan.checkinreminder.stubs.AndroidKeyStoreStub
import io.github.elvevan.checkinreminder.stubs.HiworksStub
import io.github.elvevan.checkinreminder.ui.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowAlarmManager

/**
 * The start command (README): the app under Robolectric, its host here, against the HiWorks API
 * stand-in holding stubs/hiworks-data.json. Launches MainActivity and prints the screen's semantics
 * tree. With -Dsession=ID, ID is stored as the session first, as a login would.
 */
@RunWith(AndroidJUnit4::class)
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        AndroidKeyStoreStub.install()
        // The device's grant of exact alarms (USE_EXACT_ALARM).
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        System.getProperty("session")?.let { CookieStore(ApplicationProvider.getApplicationContext()).save(it) }
        HiworksStub.load(File("stubs/hiworks-data.json")).start().use {
            ActivityScenario.launch(MainActivity::class.java).use {
                rule.waitUntil(10_000) {
                    rule.onRoot(useUnmergedTree = true).printToString().let { "확인하는 중" !in it && ("로그인 전" in it || "마지막 확인" in it) }
                }
                println(rule.onRoot(useUnmergedTree = true).printToString())
            }
        }
    }
}
