/*
 * Fetches the user's work info and a date-range work calendar from two HTTPS APIs, sending the
 * session ID as a PHPSESSID cookie on each call. Both public methods build a URL from their base
 * and pass it to get. get runs the blocking call on the IO dispatcher and maps the outcome to an
 * ApiResult: a 401 becomes session expiry, other non-2xx statuses and network or decoding errors
 * become Failed, and a 2xx body goes through the caller's parser into Success. create adds
 * timeouts, disabled redirects and the host allowlist interceptor.
 */
package io.github.elvevan.checkinreminder.data

import java.io.IOException
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

class HiworksClient(
    private val http: OkHttpClient,
    private val sessionId: String,
    private val workApiBase: HttpUrl = WORK_API_BASE,
    private val timecheckApiBase: HttpUrl = TIMECHECK_API_BASE,
) {
    suspend fun workInfo(): ApiResult<WorkInfo> = get(
        timecheckApiBase.newBuilder().addPathSegments("v4/web/user-work-info").build(),
    ) { json.decodeFromString<WorkInfoResponse>(it).data }

    /**
     * Both bounds are inclusive and sent as ISO yyyy-MM-dd strings; only the first page, of up to
     * 25 entries, is requested.
     */
    suspend fun calendar(from: LocalDate, to: LocalDate): ApiResult<List<CalendarDay>> = get(
        workApiBase.newBuilder()
            .addPathSegments("v4/my-work-data-calendar")
            .addQueryParameter("filter[work_date][gte]", from.toString())
            .addQueryParameter("filter[work_date][lte]", to.toString())
            .addQueryParameter("page[limit]", "25")
            .addQueryParameter("page[offset]", "0")
            .build(),
    ) { json.decodeFromString<CalendarResponse>(it).data.userWorkData }

    private suspend fun <T> get(url: HttpUrl, parse: (String) -> T): ApiResult<T> =
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(url)
                .header("Cookie", "PHPSESSID=$sessionId")
                .build()
            try {
                http.newCall(request).execute().use { resp ->
                    when {
                        // This is checked before isSuccessful so that an expired session is told
                        // apart from other HTTP errors.
                        resp.code == 401 -> ApiResult.SessionExpired
                        !resp.isSuccessful -> ApiResult.Failed("HTTP ${resp.code}")
                        else -> ApiResult.Success(parse(resp.body?.string().orEmpty()))
                    }
                }
            } catch (e: IOException) {
                // This also catches timeouts and the allowlist interceptor's block, since OkHttp
                // reports both as IOException.
                ApiResult.Failed("network: ${e.javaClass.simpleName}")
            } catch (e: IllegalArgumentException) {
                // Decoding errors (SerializationException) are IllegalArgumentExceptions.
                ApiResult.Failed("parse: ${e.javaClass.simpleName}")
            }
        }

    companion object {
        /**
         * This limit applies to both connect and read; callTimeoutSeconds in create is a separate
         * whole-call limit.
         */
        private const val TIMEOUT_SECONDS = 5L
        val WORK_API_BASE: HttpUrl = "https://hr-work-api.office.hiworks.com/".toHttpUrl()
        val TIMECHECK_API_BASE: HttpUrl = "https://hr-timecheck-api.office.hiworks.com/".toHttpUrl()

        /**
         * Unknown JSON keys are skipped, and coerceInputValues turns a null for a non-nullable
         * field, or an unknown enum value, into the property's default.
         */
        private val json = Json {
            ignoreUnknownKeys = true
            coerceInputValues = true
        }

        fun create(sessionId: String, callTimeoutSeconds: Long = 0): HiworksClient =
            HiworksClient(
                OkHttpClient.Builder()
                    .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    // Default 0 = no whole-call cap.
                    .callTimeout(callTimeoutSeconds, TimeUnit.SECONDS)
                    // A 3xx must not leave *.office.hiworks.com carrying the session cookie.
                    .followRedirects(false)
                    .addInterceptor(HostAllowlistInterceptor())
                    .build(),
                sessionId,
            )
    }
}
