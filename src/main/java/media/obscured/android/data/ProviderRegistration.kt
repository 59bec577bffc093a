/*
 * Wires casting providers to one evidence store: a configuration over four provider ids, a
 * receiver registry given a stored salt, and a wrapper for each included provider. The wrapper
 * reports BLOCKED while its provider is disabled, publishes found devices to the registry, and
 * cancels scans once the provider is switched off.
 */
package media.obscured.android.data

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ProviderRegistration(context: Context, private val diagnostics: DiagnosticsStore) {
    private val appContext = context.applicationContext
    private val store = PreferenceReceiverEvidenceStore(context)
    /**
     * Every configuration event is logged with its provider id; for "cast", an "Enabled" event
     * turns the system picker receiver on and any other event turns it off.
     */
    val configuration = ProviderConfiguration("native,cast,upnp,dial".split(',').filter { it.isNotBlank() }.toSet(), store) { event, id -> diagnostics.record("CastingProvider", event, mapOf("provider" to id)); if (id == "cast") configureSystemPicker(event == "Enabled") }
    /**
     * Reads the salt from the store, or writes a fresh random one, so readers of the same store
     * share one salt.
     */
    private val salt = store.read("salt") ?: UUID.randomUUID().toString().also { store.write("salt", it) }
    val registry = ReceiverRegistry(
        configuration = configuration,
        store = store,
        salt = salt,
    ) { event, details -> diagnostics.record("CastingRegistry", event, details) }

    private fun configureSystemPicker(enabled: Boolean) {
        // Failures are recorded to diagnostics instead of thrown.
        try { appContext.packageManager.setComponentEnabledSetting(ComponentName(appContext, "androidx.mediarouter.media.MediaTransferReceiver"), if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP) } catch (error: Exception) { diagnostics.recordException("CastingProvider", "SystemPickerConfigurationFailed", error) }
    }
    /**
     * Brings the receiver in line with the saved cast setting at construction.
     */
    init { configureSystemPicker(configuration.enabled("cast")) }

    /**
     * Ids outside the included set get null, and the factory is not called.
     */
    fun register(descriptor: ProviderDescriptor, factory: () -> CastingDiscoveryProvider): CastingDiscoveryProvider? = if (descriptor.id !in configuration.included) null else factory().let { provider -> object : CastingDiscoveryProvider {
        override val kind = provider.kind
        override val requiresDirectLan = provider.requiresDirectLan
        override suspend fun scan(context: DiscoveryScanContext, emit: suspend (CastingDevice) -> Unit): ProviderScanResult {
            if (!configuration.enabled(descriptor.id)) return ProviderScanResult(ProviderRunState.BLOCKED, "Provider disabled in settings")
            return coroutineScope {
                val delegate = async {
                    provider.scan(context) { device ->
                        if (configuration.enabled(descriptor.id)) {
                            // Devices arriving after the provider is disabled are dropped; the
                            // others reach the registry before the caller.
                            diagnostics.protect(device.name)
                            registry.publish(device.asAssociation(descriptor))
                            emit(device)
                        }
                    }
                }
                // Cancels the scan as soon as the provider gets disabled in settings.
                val disableWatcher = launch { while (configuration.enabled(descriptor.id)) { delay(100) }; delegate.cancel() }
                // Cancellation from the watcher becomes a BLOCKED result, and any other
                // cancellation propagates; cancelling the watcher lets coroutineScope return
                // instead of waiting on its loop.
                try { delegate.await() } catch (error: CancellationException) { if (!configuration.enabled(descriptor.id)) ProviderScanResult(ProviderRunState.BLOCKED, "Provider disabled in settings") else throw error } finally { disableWatcher.cancel() }
            }
        }
    } }
}
