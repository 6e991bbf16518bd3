package io.github.elvevan.checkinreminder.ui

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.github.elvevan.checkinreminder.AppRule
import io.github.elvevan.checkinreminder.alarm.AlarmScheduler
import io.github.elvevan.checkinreminder.ctx
import io.github.elvevan.checkinreminder.data.CookieStore
import io.github.elvevan.checkinreminder.data.HiworksLogin
import io.github.elvevan.checkinreminder.waitForText
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class LoginTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    private fun View.webView(): WebView? = this as? WebView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.webView() }

    /** Opens the login screen with [session] in the WebView's cookies and plays the page reaching the dashboard. */
    private fun reachDashboard(session: String): Activity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        CookieManager.getInstance().setCookie(HiworksLogin.COOKIE_URL, "PHPSESSID=$session")
        val webView = login.window.decorView.webView()!!
        shadowOf(webView).webViewClient.onPageStarted(webView, "https://dashboard.office.hiworks.com/home", null)
        return login
    }

    @Test fun loginStoresTheSessionEncryptedAndTheMainScreenChecks() {
        app.api.sessions += "sid-1"
        app.workDay(app.today, "09:00")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        rule.onNodeWithText("로그인").performClick()
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, request.intent.component!!.className)

        val login = reachDashboard("sid-1")
        rule.waitUntil(10_000) { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertEquals("sid-1", CookieStore(ctx).load())
        assertFalse(File(ctx.filesDir, "session.bin").readText(Charsets.ISO_8859_1).contains("sid-1"))
        assertTrue(AlarmScheduler.hasKeepAlive(ctx))

        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null)
        rule.waitForText("start = 09:00  // 근무 일정")
    }

    @Test fun aRefusedSessionShowsTheMessageAndStoresNothing() {
        val login = reachDashboard("sid-unknown")
        rule.waitForText("로그인을 확인하지 못했습니다 (401)")
        assertFalse(login.isFinishing)
        assertNull(CookieStore(ctx).load())
        rule.onNodeWithText("다시 로그인").assertExists()
    }
}
