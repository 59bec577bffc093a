/*
 * Runs one receiver-discovery scan for the cast picker, handing the current discovery state, the
 * picker media and searchCastTargetsDiscovery() to repository.discoverCasting. Any earlier scan
 * job is cancelled and awaited first, then a start breadcrumb is marked. An expired
 * authenticated-provider session marks the scan FAILED but keeps the user signed in. Other
 * exceptions only set a failure message. Cancellation is rethrown so the coroutine still stops.
 */
package media.obscured.android.ui

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.update
import media.obscured.android.data.AuthenticationExpiredException
import media.obscured.android.data.CastScanState
import media.obscured.android.data.CastingBreadcrumb
import media.obscured.android.data.DiscoveryProviderKind
import media.obscured.android.data.ProviderRunState
import media.obscured.android.data.ProviderStatus

internal suspend fun AppViewModel.runSearchCastTargets(previousJob: Job?) {
    // Waits for the old scan to finish, not just be cancelled, so its state updates cannot land
    // after this scan begins.
    previousJob?.cancelAndJoin()
    castingFailureEvidence.mark(CastingBreadcrumb.SCAN_JOB_STARTED)
    try {
        repository.discoverCasting(
            mutableState.value.castingDiscovery,
            mutableState.value.castPickerMedia,
            searchCastTargetsDiscovery(),
        )
    } catch (error: AuthenticationExpiredException) {
        // An authenticated provider failing must not sign the user out.
        castingFailureEvidence.mark(CastingBreadcrumb.SCAN_FAILED)
        // Only the exception's class name is recorded, not its message.
        diagnosticsStore.record(
            "CastingDiscovery",
            "AuthenticatedProviderFailedWithoutLogout",
            mapOf(
                "provider" to "authenticated_shield",
                "errorCategory" to error::class.java.simpleName,
                "outcome" to "session_preserved",
            ),
        )
        // Map plus replaces any existing AUTHENTICATED_SHIELD entry and keeps every other
        // provider's status.
        mutableState.update {
            it.copy(
                castingDiscovery = it.castingDiscovery.copy(
                    state = CastScanState.FAILED,
                    stageText = "Receiver discovery could not finish. Your signed-in session is still active.",
                    providers = it.castingDiscovery.providers + (
                        DiscoveryProviderKind.AUTHENTICATED_SHIELD to ProviderStatus(
                            state = ProviderRunState.FAILED,
                            safeDetail = "Authenticated Shield check failed; main session preserved",
                        )
                    ),
                ),
                castDiscoveryFailureMessage = "Receiver discovery failed, but you remain signed in. Close this window or search again.",
            )
        }
    } catch (error: CancellationException) {
        // Without this rethrow, the generic Exception catch below would swallow cancellation and
        // report a cancelled scan as a failure.
        throw error
    } catch (error: Exception) {
        castingFailureEvidence.mark(CastingBreadcrumb.SCAN_FAILED)
        diagnosticsStore.record(
            "Casting",
            "PickerSearchFailed",
            mapOf(
                "provider" to "coordinator",
                "errorCategory" to error::class.java.simpleName,
                "outcome" to "failed",
            ),
        )
        // Unlike the authentication branch, castingDiscovery and its scan state are left as they
        // were.
        mutableState.update {
            it.copy(
                castDiscoveryFailureMessage = "Receiver discovery could not finish. Open detailed status, check the network, and search again.",
            )
        }
    }
}
