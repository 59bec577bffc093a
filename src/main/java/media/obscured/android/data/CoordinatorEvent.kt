package media.obscured.android.data

/**
 * Sealed, so Device and Finished are the only events.
 */
internal sealed interface CoordinatorEvent {
    data class Device(
        val provider: DiscoveryProviderKind,
        val device: CastingDevice,
    ) : CoordinatorEvent

    data class Finished(
        val provider: DiscoveryProviderKind,
        val result: ProviderScanResult,
    ) : CoordinatorEvent
}
