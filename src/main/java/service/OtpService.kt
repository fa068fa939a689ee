/*
 * Holds whether the latest check verified and publishes session events by name.
 */
package service

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import store.SessionStore

/** The OTP side of a session: whether one-tap is active (a code was verified) and its events. */
class OtpService(private val store: SessionStore) {
    private val oneTap = MutableStateFlow(false)
    /**
     * tryEmit never suspends: with no collectors an event is dropped, and once 16 events wait
     * unread, further ones are lost.
     */
    private val events = MutableSharedFlow<String>(extraBufferCapacity = 16)

    val oneTapState: StateFlow<Boolean> = oneTap
    val sessionEvents: SharedFlow<String> = events

    fun onVerified(verified: Boolean) {
        // Each result replaces the last, so a failed check after a success resets the state to
        // false.
        oneTap.value = verified
        events.tryEmit(if (verified) "otp_verified" else "otp_not_verified")
    }

    fun emitEvent(event: String) {
        events.tryEmit(event)
    }
}
