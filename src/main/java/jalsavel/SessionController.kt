/*
 * Runs the channels of a headless config as sibling coroutines and forwards their responses. At
 * construction, two collectors start on the controller's IO scope: one passes every non-null
 * response from responseUpdates to onFlowResponse, and the other stores each non-empty uid in the
 * preference store. handleConfig launches the channels as children of sessionJob and waits for all
 * of them. clearSession cancels that job, while cancel ends the whole scope, collectors included.
 */
package jalsavel

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import org.json.JSONObject
import app.flow.AuthRequest
import app.flow.FlowResponse
import app.flow.FlowType
import app.flow.TokenTimerSettings
import app.passkey.EventSender
import app.passkey.SdkRegistry
import app.passkey.Status
import x8.ErrorLogger

/**
 * Runs the channels of a headless login flow side by side and delivers their responses.
 */
internal class SessionController(
    private val activity: Activity,
    private val timerController: TimerController,
    private val intentPoller: IntentPoller,
    private val otpLength: Int,
    private val responseUpdates: Flow<FlowResponse?>,
    private val uidUpdates: Flow<String>,
    private val onFlowResponse: (FlowResponse) -> Unit,
    private val jalsaVelTask: suspend (HeadlessConfig) -> Unit,
    private val autoReadTask: suspend (HeadlessConfig, (FlowResponse) -> Unit) -> Unit,
    private val passkeyTask: suspend (HeadlessConfig, AuthRequest, (FlowResponse) -> Unit) -> Unit,
) : EventSender {

    /**
     * Uncaught failures in this scope's coroutines are logged by this handler.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
        ErrorLogger.log(throwable)
    }

    /**
     * This scope is owned by this controller; after cancel() ends it, new launches on it do not
     * run.
     */
    private val scope = CoroutineScope(Dispatchers.IO + exceptionHandler)

    /** The channels of the last handleConfig. */
    @Volatile
    private var sessionJob: Job? = null

    init {
        // Both collectors start at construction and run until the scope is cancelled.
        scope.launch {
            responseUpdates.collect { response ->
                if (response != null) {
                    deliverResponseFor(response)
                }
            }
        }
        scope.launch {
            uidUpdates.collect { uid ->
                if (uid.isNotEmpty()) {
                    // Nothing is written when the preference store is absent.
                    SdkRegistry.preferenceStore()?.putString("prirador_longclaw_uid", uid)
                }
            }
        }
    }

    /**
     * Starts every channel present in [config] in parallel. If starting or joining them fails,
     * the remaining jobs are cancelled and an error response is delivered.
     */
    fun handleConfig(
        config: HeadlessConfig,
        onTokenSettings: (TokenTimerSettings) -> Unit,
        onResponse: (FlowResponse) -> Unit,
        request: AuthRequest,
    ) {
        // Each channel is a child of this job, so joinAll below waits for all of them, and
        // cancelling sessionJob stops them all.
        sessionJob = scope.launch {
            val jobs = ArrayList<Job>()
            try {
                if (config.jalsaVel != null) {
                    jobs.add(launch { jalsaVelTask(config) })
                }
                val tokenSettings = config.tokenSettings
                if (tokenSettings != null) {
                    jobs.add(launch { onTokenSettings(tokenSettings) })
                }
                if (config.autoRead != null) {
                    jobs.add(launch { autoReadTask(config, onResponse) })
                }
                if (config.passkey != null) {
                    jobs.add(launch { passkeyTask(config, request, onResponse) })
                }
                // The timer runs here only without polling; with polling, it starts after the
                // poller finishes.
                if (config.timerEnabled && !config.pollingEnabled) {
                    jobs.add(launch { timerController.start(config.tokenSettings?.timerSettings) })
                }
                if (config.pollingEnabled) {
                    val link = config.deeplink
                    // Polling needs a non-blank deeplink and timer settings; when settings are
                    // missing, that child ends quietly.
                    if (link != null && link.isNotBlank()) {
                        jobs.add(launch {
                            val settings = config.tokenSettings ?: return@launch
                            val timerSettings = settings.timerSettings ?: return@launch
                            val result = intentPoller.startJalsaVel(link, timerSettings, otpLength)
                            // Responses are delivered in order; once an ONETAP response is seen,
                            // the remaining responses, the token settings and the timer are
                            // skipped.
                            result.priradorResponse?.let { responses ->
                                for (response in responses) {
                                    deliverResponseFor(response)
                                    // A one-tap response ends the flow.
                                    if (response.responseType == FlowType.ONETAP) {
                                        return@launch
                                    }
                                }
                            }
                            result.tokenAsIdUIdAndTimerSettings?.let { onTokenSettings(it) }
                            timerController.start(result.tokenAsIdUIdAndTimerSettings?.timerSettings)
                        })
                    }
                }
                val deeplink = config.deeplink
                if (deeplink != null && deeplink.isNotBlank()) {
                    // The deeplink is opened on the main thread only when it is not "ok" in any
                    // case and polling is off; with polling it feeds the poller instead.
                    if (deeplink.lowercase() != "ok" && !config.pollingEnabled) {
                        jobs.add(launch(Dispatchers.Main) { openDeeplink(deeplink) })
                    }
                }
                // joinAll keeps the try active until every channel ends, so a failure while
                // waiting is caught below.
                jobs.joinAll()
            } catch (e: Exception) {
                jobs.forEach { it.cancel() }
                // Cancellation is not reported; any other exception cancels the sibling channels
                // and delivers an ERROR response with its message.
                if (e !is CancellationException) {
                    deliverResponseFor(buildErrorResponseFor(e.message ?: "Something Went Wrong"))
                }
            }
        }
    }

    /** Ends the channels that the last handleConfig started, and waits until they have stopped. */
    suspend fun clearSession() {
        // This does nothing when no config has been handled yet.
        sessionJob?.cancelAndJoin()
    }

    /** Ends the collectors and channels for good, so nothing runs on for a destroyed screen. */
    fun cancel() = scope.cancel()

    /** https links open in a custom tab; any other scheme is handed to the system. */
    private fun openDeeplink(deeplink: String) {
        val uri = Uri.parse(deeplink)
        // Only https links go to a custom tab, and the analytics event logs just their scheme and
        // host, not the path or query.
        if (uri.scheme == "https") {
            val channel = uri.scheme + "://" + uri.host
            val params = JSONObject()
            params.put("channel", channel)
            sendEvent("native_deeplink_headless_sdk", params)
            CustomTabsIntent.Builder().build().launchUrl(activity, uri)
        } else {
            try {
                val intent = Intent(Intent.ACTION_VIEW, uri)
                // FLAG_ACTIVITY_NEW_TASK lets the target activity open in its own task.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                activity.startActivity(intent)
            } catch (e: Exception) {
                // A start failure, such as no app handling the scheme, becomes an ERROR response
                // with the exception message, or with the deeplink when the message is null.
                if (e !is CancellationException) {
                    deliverResponseFor(buildErrorResponseFor(e.message ?: deeplink))
                }
            }
        }
    }

    private fun deliverResponseFor(response: FlowResponse) {
        onFlowResponse(response)
    }

    private fun buildErrorResponseFor(message: String): FlowResponse = FlowResponse(
        status = Status.ERROR,
        data = null,
        statusDescription = message,
    )
}
