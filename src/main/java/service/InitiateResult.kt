package service

import model.HeadlessResponse
import model.SessionInfo

/** What posting an intent leads to. */
sealed class InitiateResult {
    /** A response to deliver. */
    class Response(val response: HeadlessResponse) : InitiateResult()

    /** A passkey to sign in with: the request JSON and the request's id. */
    class Passkey(val requestJson: String, val requestId: String) : InitiateResult()

    /** An intent to start, e.g. a deeplink into another app. */
    class Intent(val intent: android.content.Intent) : InitiateResult()

    /** A session the backend opened, to verify. */
    class Session(val session: SessionInfo) : InitiateResult()
}
