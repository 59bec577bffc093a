/*
 * Watches Cast routes for windowMs, passing each snapshot to emit and returning a scan result.
 */
package media.obscured.android.data

interface GoogleCastRouteSource {
    suspend fun observe(
        windowMs: Long,
        emit: suspend (GoogleCastRouteSnapshot) -> Unit,
    ): ProviderScanResult
}
