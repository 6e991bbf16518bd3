package io.github.elvevan.checkinreminder.alarm

import android.content.BroadcastReceiver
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
