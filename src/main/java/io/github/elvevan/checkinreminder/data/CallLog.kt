/*
 * Keeps a rolling text log in the app's private files directory, one line per call with the time,
 * kind, result and app standby bucket.
 */
package io.github.elvevan.checkinreminder.data

import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Build
import java.io.File
import java.time.LocalDateTime

object CallLog {
    private const val FILE = "calls.log"
    private const val MAX_LINES = 500

    // Synchronized: the whole file is read and rewritten on each call, keeping
    // only the last MAX_LINES lines.
    @Synchronized
    fun append(context: Context, at: LocalDateTime, kind: String, result: String) {
        // The standby bucket API exists only from Android P (API 28), so older devices log "-".
        val bucket = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            context.getSystemService(UsageStatsManager::class.java)!!.appStandbyBucket.toString()
        else "-"
        val file = File(context.filesDir, FILE)
        val lines = (if (file.exists()) file.readLines() else emptyList())
            .plus("$at $kind $result bucket=$bucket")
            .takeLast(MAX_LINES)
        // The trailing newline ends the last entry, so readLines on the next call returns no empty
        // extra line.
        file.writeText(lines.joinToString(separator = "\n", postfix = "\n"))
    }
}
