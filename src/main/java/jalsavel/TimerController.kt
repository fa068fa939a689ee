/*
 * Turns a timer setting into one delayed timeout callback.
 */
package jalsavel

import com.prirador.v2.android.sdk.network.model.TimerSettings
import kotlinx.coroutines.delay

/** Waits out a flow's timeout, then tells onTimeout; without a timeout it does nothing. */
internal class TimerController(private val onTimeout: () -> Unit) {
    suspend fun start(timerSettings: TimerSettings?) {
        // No settings or no timeout returns at once. Cancelling the caller during the delay skips
        // onTimeout.
        val timeout = timerSettings?.timeout ?: return
        delay(timeout)
        onTimeout()
    }
}
