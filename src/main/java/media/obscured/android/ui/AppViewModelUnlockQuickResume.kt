/*
 * Submits a quick-resume PIN to a PinRecovery and applies the result to UI state. On success it
 * unlocks quick resume and starts recovery anchors. A 401 or 423 status, or a TLS verification
 * failure, ends the session. Other errors keep quick resume locked and set an error message, and
 * refused PINs also raise a failure count with a retry time. Results are applied only while
 * extendedResume is still this same recovery object, and quickResumeBusy is cleared on every exit
 * path.
 */
package media.obscured.android.ui

import java.util.concurrent.CancellationException

import android.os.SystemClock
import kotlinx.coroutines.flow.update

import media.obscured.android.data.ApiException
import media.obscured.android.data.PinRecovery
import media.obscured.android.data.isTlsVerificationFailure

internal suspend fun AppViewModel.unlockQuickResumeAfter(recovery: PinRecovery, pin: String) {
    try {
        try {
            recovery.unlock(pin)
            // If another recovery replaced this one during the suspending unlock, or quick resume
            // is no longer locked, the success is ignored.
            if (extendedResume === recovery && mutableState.value.quickResumeLocked) {
                diagnosticsStore.record("Authentication", "PinRecoveryAccepted", mapOf("credentialRotated" to true))
                mutableState.update { state ->
                    state.copy(
                        quickResumeLocked = false,
                        quickResumeFailureCount = 0L,
                        quickResumeRetrying = false,
                        message = "",
                        error = "",
                    )
                }
                startRecoveryAnchors()
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown before the generic handler so it is not recorded as a
            // rejection; the outer catch still clears the busy flag.
            throw error
        } catch (error: Exception) {
            if (extendedResume === recovery) {
                // The server's error code, when present, is the logged reason; otherwise the
                // exception's class name is.
                val code = (error as? ApiException)?.code
                diagnosticsStore.record("Authentication", "PinRecoveryRejected", mapOf("reason" to (code ?: error::class.java.simpleName)))
                if (
    (error is ApiException && error.status in setOf(
                        401,
                        423,
                    )) || error.isTlsVerificationFailure()
                ) {
                    sessionExpired("pin_recovery_expired_or_revoked")
                    mutableState.update { state ->
                        state.copy(
                            quickResumeRetrying = false,
                            error = if (code == "pin_attempt_limit")
                                "Five incorrect PIN attempts. Sign in again."
                            else
                                "PIN recovery expired or was revoked. Sign in again.",
                        )
                    }
                } else {
                    // Only these two codes count as a refused PIN; for example, a third refusal
                    // sets the count to 3 and the retry time to now plus pinRetryDelayMs(3), while
                    // any other error keeps the count and sets the retry time to 0.
                    val refused = code in setOf("pin_rejected", "pin_rate_limited")
                    mutableState.update { state ->
                        // A refused PIN counts; the next try waits as pinRetryDelayMs says.
                        val failures = if (refused) state.quickResumeFailureCount + 1 else state.quickResumeFailureCount
                        state.copy(
                            quickResumeFailureCount = failures,
                            quickResumeRetryAtMs = if (refused) SystemClock.elapsedRealtime() + pinRetryDelayMs(failures) else 0L,
                            quickResumeRetrying = recovery.awaitingAcknowledgement,
                            error = if (refused)
                                "PIN not accepted. Please wait before retrying."
                            else
                                "Unable to reconnect\u2014retry.",
                        )
                    }
                }
            }
            mutableState.update { state ->
                state.copy(quickResumeBusy = false)
            }
            // Returning here skips the busy reset below, which this branch has already done.
            return
        }
        mutableState.update { it.copy(quickResumeBusy = false) }
    } catch (error: Throwable) {
        mutableState.update { it.copy(quickResumeBusy = false) }
        throw error
    }
}
