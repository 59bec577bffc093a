/*
 * Turns each secure cast receiver from the injected supplier into a ready-to-cast device passed to
 * emit, then logs a diagnostics event and returns a completed result, ignoring the scan context.
 */
package media.obscured.android.data

class AuthenticatedShieldDiscoveryProvider(
    private val diagnostics: DiagnosticsStore,
    private val receivers: suspend () -> List<SecureCastReceiver>,
) : CastingDiscoveryProvider {
    override val kind: DiscoveryProviderKind = DiscoveryProviderKind.AUTHENTICATED_SHIELD
    override val requiresDirectLan: Boolean = false

    override suspend fun scan(
        context: DiscoveryScanContext,
        emit: suspend (CastingDevice) -> Unit,
    ): ProviderScanResult {
        val knownReceivers = receivers()
        val seenReceiverIds = mutableSetOf<String>()
        // Set.add returns false for an id already seen, so only the first receiver with each id is
        // emitted; ids a, b, a give two devices.
        knownReceivers.filter { seenReceiverIds.add(it.id) }.forEach { receiver ->
            emit(
                CastingDevice(
                    id = "shield:${receiver.id}",
                    nativeId = receiver.id,
                    name = sanitiseRendererName(receiver.name),
                    category = "Authenticated Shield",
                    protocol = CastProtocol.AUTHENTICATED_SHIELD,
                    state = CastDeviceState.READY_TO_CAST,
                    reason = "Ready through the encrypted Obscured Media connection",
                    secureReceiver = receiver,
                ),
            )
        }
        // receiverCount is taken from the list before deduplication, so it can exceed the devices
        // emitted.
        diagnostics.record(
            "CastingDiscovery",
            "AuthenticatedShieldCompleted",
            mapOf("receiverCount" to knownReceivers.size, "outcome" to "completed"),
        )
        return ProviderScanResult(ProviderRunState.COMPLETE, "Authenticated Shield check completed")
    }
}
