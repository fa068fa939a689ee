/*
 * The call the silent-auth task makes: a URL, timer settings and a retry count go in, and a result
 * comes out.
 */
package jalsavel

import com.prirador.v2.android.sdk.network.model.TimerSettings

/** Requests a URL over the cellular network while polling the transaction status. */
internal interface IntentPoller {
    suspend fun startJalsaVel(url: String, timerSettings: TimerSettings, retryCount: Int): SNAUseCaseResponse
}
