/*
 * Immutable snapshot of casting discovery progress that combines scan state, found devices,
 * network conditions and per-provider status.
 */
package media.obscured.android.data

/**
 * Every field has a default, so CastingDiscoveryStatus() gives the idle value, with one default
 * ProviderStatus for each DiscoveryProviderKind entry.
 */
data class CastingDiscoveryStatus(
    val generation: Long = 0,
    val state: CastScanState = CastScanState.IDLE,
    val stageText: String = "Open casting to search for nearby receivers.",
    val elapsedMs: Long = 0L,
    val devices: List<CastingDevice> = emptyList(),
    val permission: LocalNetworkPermissionState = LocalNetworkPermissionState.NOT_REQUIRED,
    val lanCategory: LanCategory = LanCategory.UNAVAILABLE,
    val vpnPresent: Boolean = false,
    val providers: Map<DiscoveryProviderKind, ProviderStatus> = DiscoveryProviderKind.entries.associateWith { ProviderStatus() },
    val verificationDetail: String = "Not started",
    val lastCompletedUnixMs: Long = 0L,
)
