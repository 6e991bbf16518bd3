package io.github.elvevan.checkinreminder.data

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.github.elvevan.checkinreminder.AppRule
import io.github.elvevan.checkinreminder.ctx
import io.github.elvevan.checkinreminder.domain.AlarmPlan
import java.io.File
import java.time.LocalTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StoresTest {
    @get:Rule val app = AppRule()
    private val store get() = SettingsStore(ctx)

    @Test fun alertsComeFromTheSavedListThenTheLegacyLead() = runBlocking {
        assertEquals(listOf(10L, 3L), alertsFrom("10,x,3", 20))
        assertEquals(AlarmPlan.DEFAULT_ALERTS, alertsFrom("x", null))
        app.dataStore().edit { it[longPreferencesKey("first_minutes")] = 15 }
        store.clearSession()
        assertEquals(listOf(15L, 5L, 1L), store.read().alerts)
        store.setAlerts(listOf(3, 20))
        assertEquals(listOf(20L, 3L), store.read().alerts)
    }

    @Test fun aMalformedStoredValueReadsAsUnsetAndSparesTheRest() = runBlocking {
        app.dataStore().edit {
            it[stringPreferencesKey("manual_start")] = "25:99"
            it[stringPreferencesKey("days")] = "[{"
            it[stringPreferencesKey("next_date")] = "2026-12-17"
            it[stringPreferencesKey("next_start")] = "09:00"
            it[stringPreferencesKey("alerts")] = "7"
        }
        val settings = store.read()
        assertNull(settings.manualStart)
        assertEquals(emptyList<CalendarDay>(), settings.days)
        assertNull(settings.nextCheck)
        assertEquals(listOf(7L), settings.alerts)
        store.setManualStart(LocalTime.of(8, 0))
        assertEquals(LocalTime.of(8, 0), store.read().manualStart)
    }

    @Test fun theCookieIsKeptEncryptedUntilCleared() {
        assertNull(CookieStore(ctx).load())
        CookieStore(ctx).save("abc-123")
        assertEquals("abc-123", CookieStore(ctx).load())
        assertFalse(File(ctx.filesDir, "session.bin").readText(Charsets.ISO_8859_1).contains("abc-123"))
        CookieStore(ctx).clear()
        assertNull(CookieStore(ctx).load())
    }
}
