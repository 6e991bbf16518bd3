package io.github.elvevan.checkinreminder.data

import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HiworksTest {
    private val server = MockWebServer()
    private fun client(http: OkHttpClient = OkHttpClient()) = HiworksClient(http, "sid", server.url("/"), server.url("/"))
    private fun answer(code: Int, body: String = "") = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    @After fun stop() = server.shutdown()

    @Test fun statusCodesBecomeSessionExpiredOrFailed() = runBlocking {
        answer(401)
        answer(503)
        assertEquals(ApiResult.SessionExpired, client().workInfo())
        assertEquals(ApiResult.Failed("HTTP 503"), client().calendar(LocalDate.now(), LocalDate.now()))
        assertEquals("PHPSESSID=sid", server.takeRequest().getHeader("Cookie"))
    }

    @Test fun aBodyThatDoesNotDecodeIsAParseFailure() = runBlocking {
        answer(200, """{"data": {"start_at": "x"}}""")
        assertEquals(ApiResult.Failed("parse: MissingFieldException"), client().workInfo())
    }

    @Test fun aHostOutsideHiworksIsBlockedBeforeAnythingIsSent() = runBlocking {
        val result = client(OkHttpClient.Builder().addInterceptor(HostAllowlistInterceptor()).build()).workInfo()
        assertEquals(ApiResult.Failed("network: IOException"), result)
        assertEquals(0, server.requestCount)
    }

    @Test fun onlyTheHttpsDashboardCountsAsLoggedIn() {
        assertTrue(HiworksLogin.isLoggedIn("https://dashboard.office.hiworks.com/home?tab=1"))
        assertFalse(HiworksLogin.isLoggedIn("http://dashboard.office.hiworks.com/"))
        assertFalse(HiworksLogin.isLoggedIn(HiworksLogin.START_URL))
        assertFalse(HiworksLogin.isLoggedIn(null))
    }

    @Test fun theSessionIdIsTheNonEmptyPhpsessidCookie() {
        assertEquals("xyz", HiworksLogin.sessionId("a=1; PHPSESSID=xyz"))
        assertNull(HiworksLogin.sessionId("XPHPSESSID=1; PHPSESSID="))
        assertNull(HiworksLogin.sessionId(null))
    }
}
