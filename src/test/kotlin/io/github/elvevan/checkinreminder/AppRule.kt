package io.github.elvevan.checkinreminder

import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import io.github.elvevan.checkinreminder.alarm.AlarmReceiver
import io.github.elvevan.checkinreminder.data.CookieStore
import io.github.elvevan.checkinreminder.data.Settings
import io.github.elvevan.checkinreminder.data.SettingsStore
import io.github.elvevan.checkinreminder.stubs.AndroidKeyStoreStub
import io.github.elvevan.checkinreminder.stubs.HiworksStub
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowBroadcastPendingResult

val ctx: Context get() = ApplicationProvider.getApplicationContext()
val alarms get() = shadowOf(ctx.getSystemService(AlarmManager::class.java))

/**
 * Each test starts with empty settings, the device keystore stand-in, exact alarms granted (the
 * device's grant), and a HiWorks API stand-in that holds nothing yet. The clock's zone is chosen
 * so that it is between 06:00 and 07:00 here, before a 09:00 start and its alerts.
 */
class AppRule : ExternalResource() {
    lateinit var api: HiworksStub
    val today: LocalDate get() = LocalDate.now()

    override fun before() {
        val shift = (30 - Instant.now().atZone(ZoneOffset.UTC).hour) % 24
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(if (shift > 14) shift - 24 else shift)))
        AndroidKeyStoreStub.install()
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        runBlocking { dataStore().edit { it.clear() } }
        api = HiworksStub().start()
    }

    override fun after() = api.close()

    /** A stored session the server accepts, as a login leaves it. */
    fun login(session: String = "sid-1") {
        api.sessions += session
        CookieStore(ctx).save(session)
    }

    fun workDay(date: LocalDate, start: String) {
        api.days[date] = JsonObject(mapOf("plan_start_at" to JsonPrimitive(start)))
    }

    fun settings(): Settings = runBlocking { SettingsStore(ctx).read() }

    /** The settings file's DataStore, private to SettingsStore.kt. */
    @Suppress("UNCHECKED_CAST")
    fun dataStore() = Class.forName("io.github.elvevan.checkinreminder.data.SettingsStoreKt")
        .getDeclaredMethod("access\$getSettingsDataStore", Context::class.java)
        .invoke(null, ctx) as DataStore<Preferences>

    /** Fires [alarm] as AlarmManager would and waits until its receiver's async work has finished. */
    fun fire(alarm: ShadowAlarmManager.ScheduledAlarm?) {
        checkNotNull(alarm)
        alarms.fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()
        val receiver = shadowOf(ctx as Application).registeredReceivers.single { it.broadcastReceiver is AlarmReceiver }.broadcastReceiver
        Shadow.extract<ShadowBroadcastPendingResult>(shadowOf(receiver).originalPendingResult).future.get(10, TimeUnit.SECONDS)
    }
}

/** Waits until a screen shows [text] somewhere. */
fun ComposeTestRule.waitForText(text: String) =
    waitUntil(10_000) { text in onAllNodes(isRoot(), useUnmergedTree = true).printToString(Int.MAX_VALUE) }
