// Stand-in for the HiWorks API (stubs/), which can't be had here. It serves the two calls the app
// makes, over HTTPS on 127.0.0.1:443; the test JVM's hosts file maps both API host names there and
// trusts the build's certificate (-Dhiworks.stub.keystore names its key). Every answer is computed
// from the request and the data held here: the session ids it accepts, the calendar days and the
// check-ins. Whoever starts it (a test, or the start command with stubs/hiworks-data.json) owns that
// data; recording a check-in is a change of it, as if the worker had checked in in the HiWorks app.
package io.github.elvevan.checkinreminder.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.Security
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class HiworksStub : AutoCloseable {
    /** PHPSESSID values the server accepts; any other gets 401. */
    val sessions: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Calendar days by date: the day's fields besides work_date (day_off_type, plan_start_at, vacation_data). */
    val days = ConcurrentHashMap<LocalDate, JsonObject>()

    /** Recorded check-ins by work date. */
    val checkIns = ConcurrentHashMap<LocalDate, LocalDateTime>()

    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    fun start(): HiworksStub {
        server.httpsConfigurator = HttpsConfigurator(tls())
        server.createContext("/") { exchange -> exchange.use { respond(it) } }
        server.start()
        return this
    }

    override fun close() = server.stop(0)

    private fun respond(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val path = exchange.requestURI.path
        val isCalendar = host == WORK_HOST && path == "/v4/my-work-data-calendar"
        if (!isCalendar && !(host == TIMECHECK_HOST && path == "/v4/web/user-work-info")) {
            return send(exchange, 404, """{"message":"not found"}""")
        }
        val session = exchange.requestHeaders["Cookie"].orEmpty()
            .flatMap { it.split(';') }
            .map { it.trim() }
            .firstOrNull { it.startsWith("PHPSESSID=") }
            ?.substringAfter('=')
        if (session == null || session !in sessions) return send(exchange, 401, """{"message":"unauthorized"}""")
        send(exchange, 200, (if (isCalendar) calendar(query(exchange.requestURI.rawQuery)) else workInfo()).toString())
    }

    /** The stored days from filter[work_date][gte] to [lte], in date order, paged by page[offset] and page[limit]. */
    private fun calendar(query: Map<String, String>): JsonObject {
        val from = query["filter[work_date][gte]"]?.let(LocalDate::parse) ?: LocalDate.MIN
        val to = query["filter[work_date][lte]"]?.let(LocalDate::parse) ?: LocalDate.MAX
        val offset = query["page[offset]"]?.toInt() ?: 0
        val limit = query["page[limit]"]?.toInt() ?: Int.MAX_VALUE
        val inRange = days.keys.filter { it in from..to }.sorted().drop(offset).take(limit)
        return buildJsonObject {
            put("data", buildJsonObject {
                put("user_work_data", buildJsonArray {
                    inRange.forEach { date ->
                        add(JsonObject(mapOf("work_date" to JsonPrimitive(date.toString())) + days.getValue(date)))
                    }
                })
            })
        }
    }

    /** Today's record: start_at and a "start" detail once checked in, the all-zero time before. */
    private fun workInfo(): JsonObject {
        val today = LocalDate.now()
        val checkIn = checkIns[today]
        return buildJsonObject {
            put("data", buildJsonObject {
                put("date", today.toString())
                put("start_at", checkIn?.format(DATE_TIME) ?: "0000-00-00 00:00:00")
                put("details", buildJsonArray {
                    if (checkIn != null) add(buildJsonObject { put("type", "start") })
                })
            })
        }
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&')
        .filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun send(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    companion object {
        private const val WORK_HOST = "hr-work-api.office.hiworks.com"
        private const val TIMECHECK_HOST = "hr-timecheck-api.office.hiworks.com"
        private val DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

        /**
         * Data from a file: {"sessions": [...], "days": [{"work_date": ..., ...}], "check_ins": {date: "HH:mm"}},
         * where a date is yyyy-MM-dd or "+N", N days from today.
         */
        fun load(file: File) = HiworksStub().apply {
            val data = Json.parseToJsonElement(file.readText()).jsonObject
            fun date(value: String) =
                if (value.startsWith("+")) LocalDate.now().plusDays(value.drop(1).toLong()) else LocalDate.parse(value)
            data["sessions"]?.jsonArray?.forEach { sessions += it.jsonPrimitive.content }
            data["days"]?.jsonArray?.forEach { day ->
                val fields = day.jsonObject
                days[date(fields.getValue("work_date").jsonPrimitive.content)] = JsonObject(fields - "work_date")
            }
            data["check_ins"]?.jsonObject?.forEach { (day, time) ->
                checkIns[date(day)] = date(day).atTime(LocalTime.parse(time.jsonPrimitive.content))
            }
        }

        /** Where Robolectric has installed Conscrypt first, the server's TLS must come from it (SunJSSE fails there). */
        private fun tls(): SSLContext {
            val password = "changeit".toCharArray()
            val keys = KeyStore.getInstance("PKCS12").apply {
                FileInputStream(System.getProperty("hiworks.stub.keystore")).use { load(it, password) }
            }
            val managers = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keys, password) }
            val tls = Security.getProvider("Conscrypt")?.let { SSLContext.getInstance("TLS", it) } ?: SSLContext.getInstance("TLS")
            return tls.apply { init(managers.keyManagers, null, null) }
        }
    }
}
