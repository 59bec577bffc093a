package media.obscured.android.data

/**
 * Sealed and private, so Device and Finished are the only events, usable only in this file.
 */
private sealed interface CoordinatorEvent {
    data class Device(
        val provider: DiscoveryProviderKind,
        val device: CastingDevice,
    ) : CoordinatorEvent

    data class Finished(
        val provider: DiscoveryProviderKind,
        val result: ProviderScanResult,
    ) : CoordinatorEvent
}
