package io.github.elvevan.checkinreminder.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Runs a receiver's work off the main thread and finishes the broadcast when the work ends. */
fun BroadcastReceiver.runAsync(work: suspend () -> Unit) {
    val result = goAsync()
    CoroutineScope(Dispatchers.Default).launch {
        try {
            work()
        } finally {
            // Finish even when work throws, or the held broadcast is never released.
            result.finish()
        }
    }
}

/** Takes the alarms that [AlarmScheduler] sets and hands them to [AlarmWork]. */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext
        when (intent.action) {
            AlarmScheduler.ACTION_KEEPALIVE -> runAsync { AlarmWork.keepAlive(app) }
            AlarmScheduler.ACTION_CHECK -> {
                // An alarm whose extras don't parse is dropped.
                val alarm = AlarmScheduler.checkAlarm(intent) ?: return
                runAsync { AlarmWork.check(app, alarm) }
            }
        }
    }
}
