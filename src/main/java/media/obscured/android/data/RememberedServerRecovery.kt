package media.obscured.android.data

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/** Where reconnecting to the remembered server stands: which attempt runs, or that the LAN search decides. */
data class RememberedServerRecoveryProgress(val attempt: Int, val attempts: Int, val searchingLan: Boolean = false)

/**
 * Tries the remembered server a few times with growing timeouts while a LAN search runs
 * alongside. The remembered server wins when it answers; otherwise the search's servers are the
 * result. An error thrown by an attempt (such as a changed identity) ends the recovery with it.
 */
suspend fun recoverRememberedServer(
    attempt: suspend (attemptNumber: Int, timeoutMs: Long) -> ServerEndpoint?,
    fallback: suspend () -> List<ServerEndpoint>,
    onProgress: (RememberedServerRecoveryProgress) -> Unit = {},
    timeoutsMs: List<Long> = listOf(2_000L, 4_000L, 8_000L),
): List<ServerEndpoint> = coroutineScope {
    val search = async { branch { fallback() } }
    val remembered = branch {
        timeoutsMs.withIndex().firstNotNullOfOrNull { (index, timeoutMs) ->
            onProgress(RememberedServerRecoveryProgress(index + 1, timeoutsMs.size))
            attempt(index + 1, timeoutMs)
        }.let(::listOfNotNull)
    }
    val result = if (remembered is RecoveryBranchResult.Failure || (remembered as RecoveryBranchResult.Endpoints).values.isNotEmpty()) {
        search.cancel()
        remembered
    } else {
        onProgress(RememberedServerRecoveryProgress(timeoutsMs.size, timeoutsMs.size, searchingLan = true))
        search.await()
    }
    when (result) {
        is RecoveryBranchResult.Endpoints -> result.values
        is RecoveryBranchResult.Failure -> throw result.error
    }
}

private suspend fun branch(block: suspend () -> List<ServerEndpoint>): RecoveryBranchResult =
    try {
        RecoveryBranchResult.Endpoints(block())
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        RecoveryBranchResult.Failure(error)
    }
