/*
 * Result of one recovery branch: either the server endpoints it found or its error.
 */
package media.obscured.android.data

internal sealed interface RecoveryBranchResult {
    data class Endpoints(
        val values: List<ServerEndpoint>,
    ) : RecoveryBranchResult

    data class Failure(
        val error: Throwable,
    ) : RecoveryBranchResult
}
