/*
 * Drives one headless sign-in request from the host app. startHeadless validates the request
 * against the merchant config held in HeadlessSession, resolves the OTP length and may show an
 * account chooser. handleRequest then either sends a verify call or starts a one-tap initiation,
 * whose result processSession turns into a response, a passkey exchange, an intent launch or a
 * session verification. Most outcomes pass through deliverResponse, which resets one-tap state on
 * ONETAP responses, reports analytics and posts to responseCallback on the main thread via the
 * shared appScope. The three OTP listeners started during initiation share the otpAutoReadDone
 * flag, so only the first successful read is delivered.
 */
package app.passkey

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent

import autoread.OtpAutoReader

import com.prirador.v2.android.sdk.network.model.Channel
import com.prirador.v2.android.sdk.network.model.ChannelConfig
import com.prirador.v2.android.sdk.network.model.Email
import com.prirador.v2.android.sdk.network.model.MerchantConfigResponse
import com.prirador.v2.android.sdk.network.model.Mobile
import com.prirador.v2.android.sdk.network.model.UserDetails

import java.lang.reflect.InvocationTargetException

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import model.AccountOption
import model.AuthChannel
import model.ChannelType
import model.HeadlessRequest
import model.HeadlessResponse
import model.ResponseType
import model.SessionInfo

import org.json.JSONObject

import otp.OtpAutoReadResult

import jalsavel.EmailService
import service.InitiateResult
import jalsavel.MfaService
import service.OneTapService
import service.OtpService
import jalsavel.PhoneService
import service.TruecallerService
import service.VerifyService
import service.requestPasskeyCredential

import store.SessionStore

import account.picker.AccountChooserSheet

import x8.ApiResult
import util.HeadlessUtils
import x8.ErrorLogger as Logger

/**
 * Implementation of [HeadlessApi].
 */
class SessionController(
    private val activity: Activity,
    appId: Long,
    orgId: Long,
    loggingEnabled: Boolean
) : HeadlessApi {

    // ─── Fields ──────────────────────────────────────────────────────────────

    private lateinit var responseCallback: (HeadlessResponse) -> Unit
    /**
     * This is incremented at the start of each handleRequest and zeroed by deliverResponse on an
     * ONETAP response; together with oneTapActive it decides isOneTapReady.
     */
    private var requestCount = 0          // requests handled since the last one-tap reset
    /**
     * This mirrors otpService.oneTapState through observeLoginState and is cleared by an ONETAP
     * response.
     */
    private var oneTapActive = false
    /**
     * It is reset when a new initiate request starts, set by the first listener that reads an OTP,
     * and sent as isOTPAutoRead on verify requests.
     */
    private var otpAutoReadDone = false   // guards against SMS + zerotap + onetap firing multiple times

    // ─── Dependencies ────────────────────────────────────────────────────────

    private val store = SessionStore(activity, appId, orgId, loggingEnabled)
    /**
     * Services are built lazily on first use and all share the one SessionStore; building
     * mfaService also builds otpService, since it takes it as an argument.
     */
    private val oneTapService by lazy { OneTapService(store) }
    private val otpService by lazy { OtpService(store) }
    private val verifyService by lazy { VerifyService(store) }
    private val mfaService by lazy { MfaService(store, otpService) }
    private val truecallerService by lazy { TruecallerService(store) }
    private val passkeyAuthenticator by lazy { CredentialAuthenticator(activity) }
    private val phoneService by lazy { PhoneService(store) }
    private val emailService by lazy { EmailService(store) }

    /**
     * This is set from the request when the request gives a length, otherwise by
     * applyOtpLengthRules, and then passed to oneTapService.initiate.
     */
    private var otpLength = -1            // -1 = unset

    companion object {
        /**
         * As a companion field, this scope is shared by every controller and is never cancelled by
         * cleanup, so dispatchResponse can still post after an instance's own scope ends.
         * SupervisorJob keeps one failing child from cancelling the others, and the handler only
         * logs.
         */
        val appScope: CoroutineScope = CoroutineScope(
            Dispatchers.IO + SupervisorJob() + CoroutineExceptionHandler { _, throwable ->
                Logger.log("CoroutineException: " + throwable.message)
            }
        )
    }

    /**
     * This per-instance scope runs the two state collectors; cleanup cancels it.
     */
    private val scope = CoroutineScope(
        Dispatchers.IO + SupervisorJob() + CoroutineExceptionHandler { _, throwable ->
            Logger.log("CoroutineException: " + throwable.message)
        }
    )

    // ─── Init ─────────────────────────────────────────────────────────────────

    init {
        // Optional providers are loaded before anything else, so the store's SDK fields are set
        // before any request runs.
        loadOptionalProviders()
        // Responses raised by the store go through deliverResponse, so they get the same reset,
        // reporting and dispatch as local ones.
        store.onResponse = { deliverResponse(it) }
        // Starting this observer touches otpService, which forces its lazy creation during
        // construction.
        observeLoginState()
        observeSessionState()
    }

    // ─── HeadlessApi ─────────────────────────────────────────────────────────

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    override suspend fun startHeadless(
        requestData: HeadlessRequest,
        callback: (HeadlessResponse) -> Unit,
        onResponse: (HeadlessResponse) -> Unit,
        setOtpResult: (String) -> Unit
    ) {
        coroutineScope {
            // The callback is stored before validation so that validation errors can be
            // dispatched; it replaces any callback set earlier.
            responseCallback = callback
            if (!validateRequest(requestData)) return@coroutineScope
            // An explicit length wins; -1 means the length is derived from the merchant channel
            // config for the request's channel type.
            if (requestData.otpLength != -1) {
                otpLength = requestData.otpLength
            } else {
                val config = HeadlessSession.merchantConfig
                applyOtpLengthRules(config?.channelConfig, requestData.channelType)
            }
            // Once one-tap is active from an earlier request, the chooser is skipped and the
            // request goes straight through.
            if (isOneTapReady()) {
                handleRequest(requestData, null, onResponse, setOtpResult)
                return@coroutineScope
            }
            if (shouldShowAccountChooser(requestData)) {
                // Launching on the enclosing coroutineScope makes handleRequest its child, so
                // startHeadless does not return before the chosen flow finishes.
                val flowScope = this
                // Suspends until the user picks an account or dismisses the chooser
                suspendCancellableCoroutine<Unit> { continuation ->
                    showAccountChooser(
                        requestData,
                        { selected ->
                            flowScope.launch {
                                // The continuation is resumed only after handleRequest completes,
                                // which keeps startHeadless suspended for the whole selected flow.
                                handleRequest(selected, null, onResponse, setOtpResult)
                                continuation.resume(Unit)
                            }
                        },
                        {
                            flowScope.launch {
                                // Dismissing the chooser still proceeds with the original request
                                // rather than aborting it.
                                handleRequest(requestData, null, onResponse, setOtpResult)
                                continuation.resume(Unit)
                            }
                        }
                    )
                }
                return@coroutineScope
            }
            handleRequest(requestData, null, onResponse, setOtpResult)
        }
    }

    /**
     * The chooser appears only when it is enabled globally, the caller has not skipped it, and no
     * OTP is being submitted.
     */
    private fun shouldShowAccountChooser(request: HeadlessRequest): Boolean =
        HeadlessSession.accountChooserEnabled && !request.skipAccountChooser && request.otp.isNullOrBlank()

    /**
     * Cancels this instance's scope, which stops the state observers, and ends the sign-in
     * session's channel runner. Dispatches already on appScope still run.
     */
    override fun cleanup() { scope.cancel(); store.close() }

    override fun setResponseCallback(callback: (HeadlessResponse) -> Unit) { responseCallback = callback }

    /**
     * Analytics params are built from the event, token and musid are added only when non-blank,
     * and the result is queued on the store. Only OutOfMemoryError is caught and logged; other
     * throwables propagate.
     */
    override fun sendEvent(eventName: String, eventParams: JSONObject, token: String?, musid: String?) {
        try {
            val params = HeadlessUtils.buildEventParams(eventName, eventParams)
            token?.let { if (it.isNotBlank()) params["token"] = it }
            musid?.let { if (it.isNotBlank()) params["musid"] = it }
            store.pushEvent(Ac.StoreEvent.Analytics(params))
        } catch (e: OutOfMemoryError) {
            Logger.logError(e)
        }
    }

    override fun fetchPhoneData(queryParams: Map<String, String>, onComplete: (JSONObject) -> Unit) {
        // A failure is reported as the default error through deliverResponse and does not reach
        // onComplete.
        phoneService.fetch(queryParams, onComplete, { deliverResponse(HeadlessResponse.defaultError()) }, false)
    }

    override fun fetchEmailData(onComplete: (JSONObject) -> Unit, queryParams: Map<String, String>) {
        // Email lookup requires appId; without it, a notInitialized response is delivered and
        // onComplete is never called.
        if (HeadlessSession.appId.isNotBlank()) {
            emailService.fetch(queryParams, { onComplete(it) }, { deliverResponse(HeadlessResponse.defaultError()) }, false)
        } else {
            deliverResponse(HeadlessResponse.notInitialized())
        }
    }

    override suspend fun verifyCode(queryParams: Map<String, String>, setOtpResult: (String) -> Unit) {
        // verify returns the response plus an optional full OTP, which goes to setOtpResult before
        // the response is delivered.
        verifyService.verify(queryParams, otpService).let { (response, otp) ->
            otp?.let { setOtpResult(it) }
            deliverResponse(response)
        }
    }

    // ─── Auth flow ────────────────────────────────────────────────────────────

    private fun validateRequest(data: HeadlessRequest): Boolean {
        // Checks run in order, and the first failure delivers its error and stops. For example, a
        // request with MFA enabled and no identifier gets mfaEnabledError, not missingIdentifier.
        if (HeadlessSession.appId.isBlank() || HeadlessSession.merchantConfig == null) {
            deliverResponse(HeadlessResponse.defaultError())
            return false
        }

        if (HeadlessSession.merchantConfig?.isMFAEnabled == true) {
            deliverResponse(HeadlessResponse.mfaEnabledError())
            return false
        }

        // Check identifier is provided
        val hasIdentifier = data.hasPhoneNumber || data.channel != null || !data.otp.isNullOrBlank() || data.hasEmail
        // Any one of phone number, channel, non-blank OTP or email is enough to pass this check.
        if (!hasIdentifier) {
            deliverResponse(HeadlessResponse.missingIdentifier(data))
            return false
        }

        // Check channel availability per auth method
        when (data.channelType) {
            ChannelType.PHONE -> {
                if (!hasChannel(HeadlessSession.phoneChannel, identifierIsMobile = true)) {
                    deliverResponse(HeadlessResponse.channelNotEnabled("phone"))
                    return false
                }
            }
            ChannelType.EMAIL -> {
                if (!hasChannel(HeadlessSession.emailChannel, identifierIsMobile = false)) {
                    deliverResponse(HeadlessResponse.channelNotEnabled("email"))
                    return false
                }
            }
            ChannelType.OAUTH -> {
                val method = data.channel
                val channelKey = method?.key ?: ""
                // Only these two OAuth channels are checked against phone-identified configs;
                // every other OAuth channel is checked against non-phone configs.
                val isMobileMethod = data.channel == AuthChannel.WHATSAPP || data.channel == AuthChannel.TRUECALLER
                if (!hasChannel(channelKey, identifierIsMobile = isMobileMethod)) {
                    deliverResponse(HeadlessResponse.channelNotEnabled(data.channel?.name ?: ""))
                    return false
                }
            }
            ChannelType.WEB_AUTHN -> {
                // Only an explicit false blocks WebAuthn; a missing merchant, config or flag lets
                // the request through.
                if (HeadlessSession.merchantConfig?.merchant?.config?.isWebauthnEnabled == false) {
                    deliverResponse(HeadlessResponse.channelNotEnabled("WebAuthn"))
                    return false
                }
            }
            else -> {}
        }
        return true
    }

    private fun hasChannel(channelName: String, identifierIsMobile: Boolean?): Boolean {
        val merchantConfig = HeadlessSession.merchantConfig

        // When identifierIsMobile is true, configs whose identifierType is not "MOBILE" are
        // excluded; when it is false, "MOBILE" configs are excluded; null excludes none.
        fun isMobileType(idType: String?) = identifierIsMobile == true && idType != "MOBILE"
        fun isSocialType(idType: String?) = identifierIsMobile == false && idType == "MOBILE"
        fun matchesChannel(channel: Channel, name: String) = channel.name?.contains(name) == true

        return merchantConfig?.channelConfig.orEmpty().any { channelConfig ->
            !isMobileType(channelConfig.identifierType) &&
                !isSocialType(channelConfig.identifierType) &&
                channelConfig.channel.orEmpty().any { channel ->
                    when {
                        // The SDK names match by substring on the channel name, and each hit sets
                        // HeadlessSession.socialSdkUsed as a side effect of the check.
                        channelName == "FACEBOOK_SDK" && matchesChannel(channel, "FACEBOOK") -> {
                            HeadlessSession.socialSdkUsed = true; true
                        }
                        channelName == "GOOGLE_SDK" && matchesChannel(channel, "GMAIL") -> {
                            HeadlessSession.socialSdkUsed = true; true
                        }
                        channelName == "GOOGLE_SDK" && matchesChannel(channel, "GOOGLE") -> {
                            HeadlessSession.socialSdkUsed = true; true
                        }
                        // Other names need a prefix match, so "OTP" also accepts a channel named
                        // "OTP_LINK".
                        channel.name?.startsWith(channelName) == true -> true
                        else -> false
                    }
                }
        }
    }

    private suspend fun processSession(
        oneTapData: InitiateResult,
        requestData: HeadlessRequest,
        setOtpResult: (String) -> Unit,
        onResponse: (HeadlessResponse) -> Unit
    ) {
        // supervisorScope waits for the child launched by a branch before returning, and a failing
        // child does not cancel its siblings in this scope.
        supervisorScope {
            when (oneTapData) {
                is InitiateResult.Response -> deliverResponse(oneTapData.response)
                is InitiateResult.Passkey -> launch {
                    fetchAndVerifyOtp(oneTapData.requestJson, oneTapData.requestId, setOtpResult)
                }
                is InitiateResult.Intent -> launch(Dispatchers.Main) {
                    try {
                        activity.startActivity(oneTapData.intent)
                    } catch (e: ActivityNotFoundException) {
                        deliverResponse(buildErrorResponse(oneTapData.intent.toString()))
                    }
                }
                is InitiateResult.Session -> launch { observeSession(oneTapData.session, onResponse) }
            }
            // The explicit Unit makes the scope's result Unit instead of the Job that some
            // branches return.
            Unit
        }
    }

    private suspend fun verifyOtpResponse(otp: String, outcome: ApiResult<String>, setOtpResult: (String) -> Unit) {
        // Success with null data ends here without a response; an error is delivered first.
        val textSessionInfo = when (outcome) {
            is ApiResult.ApiSuccess -> outcome.data
            else -> {
                if (outcome is ApiResult.ApiError) {
                    // The error object is delivered as an INITIATE response with status 500.
                    deliverResponse(HeadlessResponse(ResponseType.INITIATE, outcome.error, 500))
                }
                return
            }
        } ?: return

        // fetchAndVerifyOtp passes its request id as otp, so the id goes into the verify query
        // together with the credential response text.
        val request = HeadlessSession.buildVerifyQuery("", textSessionInfo, otp)
        val (response, fullOtp) = verifyService.verify(request, otpService)
        fullOtp?.let { setOtpResult(it) }
        deliverResponse(response)
    }

    private suspend fun fetchAndVerifyOtp(requestJson: String, requestId: String, setOtpResult: (String) -> Unit) {
        val otpResponse = requestPasskeyCredential(requestJson, passkeyAuthenticator)
        verifyOtpResponse(requestId, otpResponse, setOtpResult)
    }

    private suspend fun handleRequest(
        data: HeadlessRequest,
        requestId: String?,
        onResponse: (HeadlessResponse) -> Unit,
        setOtpResult: (String) -> Unit
    ) {
        // Every request counts, including verify requests, so a later startHeadless can take the
        // one-tap path once oneTapActive is true.
        requestCount++
        if (!data.isInitiate) {
            // Non-initiate requests go to mfaService with the current auto-read flag and skip the
            // listeners and initiation.
            val queryParams = data.toQueryParams().toMutableMap()
            queryParams["isOTPAutoRead"] = otpAutoReadDone.toString()
            mfaService.verifyOtp(queryParams) { response -> deliverResponse(response) }
            return
        }

        // The flag is cleared before the listeners start, so a read from a previous request cannot
        // suppress the new one.
        otpAutoReadDone = false
        if (data.shouldAutoReadOtp) {
            // The listeners are registered on the main thread, and only when the request asks for
            // auto-read.
            withContext(Dispatchers.Main) { startOtpAutoRead(activity) }
        }

        val flowOutcome = oneTapService.initiate(otpService, data, requestId, otpLength)
        processSession(flowOutcome, data, setOtpResult, onResponse)
    }

    private fun deliverResponse(response: HeadlessResponse) {
        val code = response.statusCode
        // Status 9110 is dropped entirely: it gets no analytics and no callback.
        if (code == 9110) return
        // An ONETAP response clears the auto-read and one-tap flags, zeroes requestCount so that
        // isOneTapReady becomes false, and resets the shared session.
        if (response.responseType == ResponseType.ONETAP) {
            oneTapActive = false
            otpAutoReadDone = false
            requestCount = 0
            HeadlessSession.resetSession()
        }
        // These three codes log a timeout event with the current request's params instead of the
        // usual response report; both paths still dispatch below.
        if (code == 9103 || code == 9104 || code == 9100) {
            sendEvent("native_headless_timeout", HeadlessSession.currentRequest?.toEventParams() ?: JSONObject())
        } else {
            HeadlessUtils.reportResponse(response) { props, token, musid ->
                sendEvent("native_response_headless_sdk", props, token, musid)
            }
        }
        dispatchResponse(response)
    }

    // ─── OTP auto-read ────────────────────────────────────────────────────────

    private fun startOtpAutoRead(context: Context) {
        // All three listeners start together, and each result handler checks otpAutoReadDone, so
        // only the first OTP read is delivered.
        trackEventByName("native_sms_otp_autoread_start_android_headless_sdk")
        OtpAutoReader.startSmsListener(context) { otpResult -> handleSmsOtpResult(otpResult) }
        trackEventByName("native_whatsapp_otp_autoread_start_android_headless_sdk_zerotap")
        OtpAutoReader.startZeroTapListener(context) { otpResult -> handleZeroTapResult(otpResult) }
        trackEventByName("native_whatsapp_otp_autoread_start_android_headless_sdk_onetap")
        OtpAutoReader.startOneTapListener(context) { otpResult -> handleOneTapResult(otpResult) }
    }

    private fun handleSmsOtpResult(otpResult: OtpAutoReadResult) {
        // A late result after another listener has won is ignored and does not stop the reader.
        if (otpAutoReadDone) return
        if (otpResult.otp != null) {
            trackEventByName("native_sms_otp_autoread_success")
            Logger.log("Received OTP from SMS")
            otpAutoReadDone = true
            // The OTP is delivered as an OTP_AUTO_READ response with status 200, through the same
            // reporting and dispatch as any other response.
            deliverResponse(HeadlessResponse(
                ResponseType.OTP_AUTO_READ,
                JSONObject().apply { put("otp", otpResult.otp) },
                200
            ))
        } else {
            sendEvent(
                "native_sms_otp_autoread_unknown_error",
                JSONObject().apply { put("errorMessage", otpResult.errorMessage ?: "Failed for unknown reason") }
            )
        }
        // This handler stops the reader after both success and failure, while the other two
        // handlers stop it only on success.
        OtpAutoReader.stop()
    }

    /**
     * This works like the SMS handler, except that it stops the reader before delivering and
     * leaves it running after an error.
     */
    private fun handleZeroTapResult(otpResult: OtpAutoReadResult) {
        if (otpAutoReadDone) return
        if (otpResult.otp != null) {
            trackEventByName("native_whatsapp_otp_autoread_success")
            otpAutoReadDone = true
            OtpAutoReader.stop()
            deliverResponse(HeadlessResponse(
                ResponseType.OTP_AUTO_READ,
                JSONObject().apply { put("otp", otpResult.otp) },
                200
            ))
        } else {
            sendEvent(
                "native_whatsapp_otp_autoread_error",
                JSONObject().apply { put("errorMessage", otpResult.errorMessage ?: "Failed for unknown reason") }
            )
        }
    }

    /**
     * This is identical to handleZeroTapResult apart from which listener calls it; both log the
     * same success and error event names.
     */
    private fun handleOneTapResult(otpResult: OtpAutoReadResult) {
        if (otpAutoReadDone) return
        if (otpResult.otp != null) {
            trackEventByName("native_whatsapp_otp_autoread_success")
            otpAutoReadDone = true
            OtpAutoReader.stop()
            deliverResponse(HeadlessResponse(
                ResponseType.OTP_AUTO_READ,
                JSONObject().apply { put("otp", otpResult.otp) },
                200
            ))
        } else {
            sendEvent(
                "native_whatsapp_otp_autoread_error",
                JSONObject().apply { put("errorMessage", otpResult.errorMessage ?: "Failed for unknown reason") }
            )
        }
    }

    // ─── Account chooser ─────────────────────────────────────────────────────

    private fun showAccountChooser(request: HeadlessRequest, onSelected: (HeadlessRequest) -> Unit, onCancel: () -> Unit) {
        // Without merchant config the chooser is skipped, and onCancel proceeds with the original
        // request.
        val config = HeadlessSession.merchantConfig ?: return onCancel()

        if (request.isPhoneAuth) {
            handlePhoneAccountChoice(request, config, onSelected, onCancel)
        } else {
            handleEmailAccountChoice(request, config, onSelected, onCancel)
        }
    }

    private fun handlePhoneAccountChoice(
        request: HeadlessRequest,
        config: MerchantConfigResponse,
        onSelected: (HeadlessRequest) -> Unit,
        onCancel: () -> Unit
    ) {
        val mobiles = config.userDetails?.mobile
        if (mobiles.isNullOrEmpty()) return onCancel()

        if (request.hasPhoneNumber) {
            // The country code, minus a leading plus, is joined to the number; for example "+1"
            // and "5550100" give "15550100", which must equal a saved mobile value exactly.
            val fullPhone = "${request.countryCode?.removePrefix("+").orEmpty()}${request.phoneNumber}"
            // A number that matches goes straight to onSelected with no sheet shown; no match
            // falls back to onCancel.
            if (!matchIdentifier(fullPhone, mobiles, null, onSelected)) onCancel()
            return
        }

        val details = config.userDetails
        val options = buildAccountOptions(
            channelConfigs = config.channelConfig,
            details = details,
            isPhone = true,
            channelName = request.channel?.name
        )
        if (options.isEmpty()) return onCancel()
        // A blank "Use another account" entry is appended after the real options.
        options.add(AccountOption("", "Use another account", "", null))
        AccountChooserSheet.show(activity, onSelected, options, onCancel)
    }

    private fun handleEmailAccountChoice(
        request: HeadlessRequest,
        config: MerchantConfigResponse,
        onSelected: (HeadlessRequest) -> Unit,
        onCancel: () -> Unit
    ) {
        // Emails are read from HeadlessSession.merchantConfig, which is the object
        // showAccountChooser passed in as config.
        val details = HeadlessSession.merchantConfig?.userDetails
        val emails = details?.email
        if (emails.isNullOrEmpty()) return onCancel()

        if (request.hasEmail) {
            // A missing email becomes empty and then matches only a saved empty value.
            if (!matchIdentifier(request.email ?: "", null, emails, onSelected)) onCancel()
            return
        }

        val options = buildAccountOptions(
            channelConfigs = config.channelConfig,
            details = details,
            isPhone = false,
            channelName = request.channel?.name
        )
        if (options.isEmpty()) return onCancel()
        options.add(AccountOption("", "Use another account", "", null))
        AccountChooserSheet.show(activity, onSelected, options, onCancel)
    }

    private fun matchIdentifier(
        identifier: String,
        mobiles: List<Mobile>?,
        emails: List<Email>?,
        onSelected: (HeadlessRequest) -> Unit
    ): Boolean {
        // Mobiles are tried before emails, and the first exact match wins; each caller passes only
        // one of the two lists.
        mobiles?.find { it.value == identifier }?.let {
            onSelected(it.toOneTapIdentity())
            return true
        }
        emails?.find { it.value == identifier }?.let {
            onSelected(it.toOneTapIdentity())
            return true
        }
        return false
    }

    private fun buildAccountOptions(
        channelConfigs: List<ChannelConfig>?,
        details: UserDetails?,
        isPhone: Boolean,
        channelName: String?
    ): MutableList<AccountOption> {
        // One option is added for each pairing of a saved identifier with a channel whose logo
        // equals its logo, across all channel configs, so the same identifier can appear several
        // times.
        val options = ArrayList<AccountOption>()
        for (config in channelConfigs.orEmpty()) {
            if (isPhone) {
                for (mobile in details?.mobile.orEmpty()) {
                    for (channel in config.channel.orEmpty()) {
                        // When both names exist, channels are limited to the requested one after
                        // normalize; if either name is null, every channel is kept.
                        if (channel.name != null && channelName != null &&
                            HeadlessUtils.normalize(channel.name) != HeadlessUtils.normalize(channelName)
                        ) continue
                        if (mobile.logo == channel.logo) {
                            options.add(AccountOption(mobile.name, mobile.value, mobile.uiId, mobile.logo))
                        }
                    }
                }
                // Phone mode lists only mobiles and never reaches the email loop below.
                continue
            }
            for (email in details?.email.orEmpty()) {
                for (channel in config.channel.orEmpty()) {
                    if (channel.name != null && channelName != null &&
                        HeadlessUtils.normalize(channel.name) != HeadlessUtils.normalize(channelName)
                    ) continue
                    if (email.logo == channel.logo) {
                        options.add(AccountOption(email.name, email.value, email.uiId, email.logo))
                    }
                }
            }
        }
        return options
    }

    private fun applyOtpLengthRules(channelConfig: List<ChannelConfig>?, channelType: ChannelType) {
        // Only PHONE and EMAIL map to an identifier type; any other channel type leaves the length
        // unset.
        val identifierType = when (channelType) {
            ChannelType.PHONE -> "MOBILE"
            ChannelType.EMAIL -> "EMAIL"
            else -> "NONE"
        }
        if (identifierType == "NONE") {
            otpLength = -1
            return
        }
        // If several OTP or OTP_LINK channels match, the last one wins. A matching channel without
        // otpLength, or no match, leaves it unset.
        otpLength = -1
        for (config in channelConfig.orEmpty()) {
            // Both comparisons ignore case; for example, config "mobile" with a channel "otp_link"
            // whose otpLength is 6 sets the length to 6.
            if (config.identifierType?.uppercase() == identifierType) {
                for (channel in config.channel.orEmpty()) {
                    if (channel.name?.uppercase() == "OTP" || channel.name?.uppercase() == "OTP_LINK") {
                        otpLength = channel.otpLength ?: -1
                    }
                }
            }
        }
    }

    // ─── Optional SDK loading ─────────────────────────────────────────────────

    private fun loadOptionalProviders() {
        // Each provider is looked up by class name, its INSTANCE singleton is read, and a factory
        // method is invoked with the activity. If the class is absent or reflection fails, the
        // exception is logged and the store field stays unset; a result that is not an SsoSdk
        // becomes null through the safe cast.
        try {
            val managerClass = Class.forName("com.prirador.fusiongoogle.GoogleFusionManager")
            val manager = managerClass.getField("INSTANCE").get(null)
            store.googleSdk = managerClass.getMethod("getGoogleCredentialSdk", Context::class.java).invoke(manager, activity) as? SsoSdk
        } catch (e: ClassNotFoundException) { Logger.logException(e)
        } catch (e: NoSuchFieldException) { Logger.logException(e)
        } catch (e: IllegalAccessException) { Logger.logException(e)
        } catch (e: NoSuchMethodException) { Logger.logException(e)
        } catch (e: InvocationTargetException) { Logger.logException(e) }

        // The second provider is loaded independently of the first, so either can be present
        // alone; its factory takes an Activity rather than a Context.
        try {
            val managerClass = Class.forName("com.prirador.fusionmeta.MetaFusionManager")
            val manager = managerClass.getField("INSTANCE").get(null)
            store.facebookSdk = managerClass.getMethod("getFacebookSignInSdk", Activity::class.java).invoke(manager, activity) as? SsoSdk
        } catch (e: ClassNotFoundException) { Logger.logException(e)
        } catch (e: NoSuchFieldException) { Logger.logException(e)
        } catch (e: IllegalAccessException) { Logger.logException(e)
        } catch (e: NoSuchMethodException) { Logger.logException(e)
        } catch (e: InvocationTargetException) { Logger.logException(e) }
    }

    // ─── Lifecycle observers ──────────────────────────────────────────────────

    private fun observeLoginState() {
        scope.launch {
            // This collector runs for the life of scope and keeps updating the flag that
            // isOneTapReady reads.
            otpService.oneTapState.collect { isActive -> oneTapActive = isActive }
        }
    }

    private fun observeSessionState() {
        scope.launch {
            // Session events are only logged here and change no state.
            otpService.sessionEvents.collect { event -> Logger.log(event.toString()) }
        }
    }

    // ─── Internals ───────────────────────────────────────────────────────────

    private suspend fun observeSession(session: SessionInfo, onResponse: (HeadlessResponse) -> Unit) {
        coroutineScope {
            // The response goes to onResponse directly, bypassing deliverResponse, so it gets no
            // reporting, no ONETAP reset and no main-thread posting.
            val (response, _) = verifyService.verify(session.toQueryParams(), otpService)
            onResponse(response)
        }
    }

    private fun dispatchResponse(response: HeadlessResponse) {
        // Posting on appScope's main dispatcher means the callback runs on the main thread
        // whichever thread produced the response.
        appScope.launch(Dispatchers.Main) {
            // A response that arrives before any callback is set is logged and discarded, not
            // queued.
            if (!this@SessionController::responseCallback.isInitialized) {
                Logger.logError(Throwable("Cannot invoke response because response callback is not set. Please set the response callback to receive responses."))
                return@launch
            }
            Logger.log(response.toString())
            responseCallback(response)
        }
    }

    private fun buildErrorResponse(message: String): HeadlessResponse = HeadlessResponse(
        ResponseType.INITIATE,
        JSONObject().apply {
            put("errorCode", "9001")
            put("errorMessage", "Could not launch the provided intent: $message")
        },
        500
    )

    /**
     * This is true only after at least one request in the current one-tap cycle while the service
     * reports one-tap as active.
     */
    private fun isOneTapReady(): Boolean = requestCount > 0 && oneTapActive
    private fun trackEventByName(eventName: String) { sendEvent(eventName, JSONObject(), null, null) }
}
