/*
 * Contract for one discovery source: scan streams each found CastingDevice through emit, then
 * returns a ProviderScanResult summary.
 */
package media.obscured.android.data

interface CastingDiscoveryProvider {
    val kind: DiscoveryProviderKind
    val requiresDirectLan: Boolean
    suspend fun scan(
        context: DiscoveryScanContext,
        emit: suspend (CastingDevice) -> Unit,
    ): ProviderScanResult
}
