package service

import app.passkey.CredentialAuthenticator
import x8.ApiResult

/** Signs in with a passkey for [requestJson]: the credential's JSON, or why there is none. */
suspend fun requestPasskeyCredential(requestJson: String, handler: CredentialAuthenticator): ApiResult<String> =
    handler.getPasskey(requestJson)
