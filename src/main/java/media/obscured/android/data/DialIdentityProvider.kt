/*
 * Exposes a UPnP discovery service, configured with a 12-second scan window and identityOnly set,
 * as a casting discovery provider. Its kind, its LAN requirement and each scan all pass straight
 * to that single delegate.
 */
package media.obscured.android.data

import android.content.Context

internal class DialIdentityProvider(
    context: Context,
    diagnostics: DiagnosticsStore,
) : CastingDiscoveryProvider {
    /**
     * The delegate gets the application context rather than the caller's context.
     */
    private val delegate = UpnpDiscoveryService(
        appContext = context.applicationContext,
        diagnostics = diagnostics,
        scanWindowMs = 12_000L,
        identityOnly = true,
    )

    override val kind: DiscoveryProviderKind get() = delegate.kind
    override val requiresDirectLan: Boolean get() = delegate.requiresDirectLan

    override suspend fun scan(
        context: DiscoveryScanContext,
        emit: suspend (CastingDevice) -> Unit,
    ): ProviderScanResult = delegate.scan(context, emit)
}
