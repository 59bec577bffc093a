/*
 * Runs one receiver-discovery pass and streams progress snapshots to the caller through onUpdate.
 * It first inspects the LAN environment and marks providers that need direct LAN access as blocked
 * when permission or network conditions rule them out. The rest run concurrently inside a
 * coroutine scope, each sending device and finish events into one channel that the scan loop
 * drains on the caller's coroutine, merging devices and rebuilding a snapshot after each event.
 * When every launched provider has finished, devices not reported this pass are marked stale, a
 * terminal state is chosen and completion is logged. A mutex allows only one pass at a time, and
 * the generation counter goes up once per pass that gets the lock.
 */
package media.obscured.android.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * nanoTime measures elapsed scan time and wallTimeMs stamps when a scan completed; both can be
 * swapped for fixed clocks.
 */
class CastingDiscoveryCoordinator(
    private val inspector: LanEnvironmentInspector,
    private val providers: List<CastingDiscoveryProvider>,
    private val diagnostics: DiagnosticsStore,
    private val nanoTime: () -> Long = System::nanoTime,
    private val wallTimeMs: () -> Long = System::currentTimeMillis
) {
    /**
     * Changed only while scanMutex is held, so two passes never share or race on a generation
     * number.
     */
    private var generation = 0L
    private val scanMutex = Mutex()

    suspend fun scan(
        previous: CastingDiscoveryStatus = CastingDiscoveryStatus(),
        onUpdate: suspend (CastingDiscoveryStatus) -> Unit
    ): CastingDiscoveryStatus {
        // tryLock does not wait: a call made during a running pass returns the previous status
        // right away with state CANCELLED, unchanged devices and the same generation, after
        // passing it to onUpdate.
        if (!scanMutex.tryLock()) {
            return previous.copy(
                state = CastScanState.CANCELLED,
                stageText = "The previous search is still closing. Search again in a moment."
            ).also { onUpdate(it) }
        }
        // The finally block unlocks on every exit, including the early return for no runnable
        // providers, provider exceptions and cancellation of the caller.
        try {
        generation += 1
        diagnostics.setScanGeneration(generation)
        diagnostics.record("CastingDiscovery", "ScanRequested", mapOf("scanGeneration" to generation))
        val startedAt = nanoTime()
        val environment = inspector.inspect()
        // Every provider kind starts with a default status, even kinds with no matching provider,
        // so each snapshot lists all kinds in enum order.
        val providerStates = DiscoveryProviderKind.entries.associateWith { ProviderStatus() }.toMutableMap()
        val devices = LinkedHashMap<String, CastingDevice>()
        // Devices from the previous status are kept in their old order until the end of the pass,
        // when any not reported again are staled.
        previous.devices.forEach { devices[it.id] = it }
        val seenThisScan = mutableSetOf<String>()
        var verificationSummary = "No devices checked"
        onUpdate(snapshot(generation, startedAt, devices, environment, providerStates, verificationSummary, previous, CastScanState.CHECKING_REQUIREMENTS, "Checking local-network access...", false))
        diagnostics.record(
            "CastingDiscovery",
            "ScanOpened",
            mapOf(
                "permission" to environment.permission.name.lowercase(),
                "lan" to environment.category.name.lowercase(),
                "vpnPresent" to environment.vpnPresent
            )
        )

        // The filter also records a BLOCKED status for each provider it drops. The permission
        // check comes first, so a provider blocked for both reasons shows the permission message.
        // Providers that do not need direct LAN always run.
        val runnable = providers.filter { provider ->
            if (provider.requiresDirectLan && environment.permission in setOf(LocalNetworkPermissionState.REQUIRED, LocalNetworkPermissionState.DENIED)) {
                providerStates[provider.kind] = ProviderStatus(ProviderRunState.BLOCKED, "Local-network permission required")
                false
            } else if (provider.requiresDirectLan && !environment.directLanAllowed) {
                // For example, VPN_WITH_PHYSICAL_LAN with direct LAN disallowed gives the VPN
                // message, and any other category gives the no-eligible-LAN message.
                val reason = if (environment.category == LanCategory.VPN_WITH_PHYSICAL_LAN) "VPN policy may block smart-TV discovery" else "No eligible physical LAN"
                providerStates[provider.kind] = ProviderStatus(ProviderRunState.BLOCKED, reason)
                false
            } else {
                true
            }
        }
        // With nothing to run, no channel or coroutine is created; seenThisScan is still empty, so
        // every carried-over device is staled.
        if (runnable.isEmpty()) {
            staleUnseenDevices(devices, seenThisScan)
            val (state, message) = terminalState(environment, providerStates, devices.values)
            return snapshot(generation, startedAt, devices, environment, providerStates, verificationSummary, previous, state, message, true).also { result ->
                onUpdate(result)
                recordCompletion(result)
            }
        }

        // An unlimited buffer means providers never suspend on send while the loop below is busy
        // inside onUpdate.
        val events = Channel<CoordinatorEvent>(Channel.UNLIMITED)
        // coroutineScope returns only after every launched provider coroutine has ended, and an
        // exception in the loop cancels them all.
        coroutineScope {
            // One Finished event is expected from each launched provider; the loop below ends when
            // this reaches zero.
            var pending = runnable.size

            runnable.forEach { provider ->
                providerStates[provider.kind] = ProviderStatus(ProviderRunState.SEARCHING, providerSearchingText(provider.kind))
                diagnostics.record("CastingDiscovery", "ProviderStarted", mapOf("provider" to provider.kind.name.lowercase(), "generation" to generation))
                onUpdate(
                    snapshot(
                        generation, startedAt, devices, environment, providerStates, verificationSummary, previous,
                        when (provider.kind) {
                            DiscoveryProviderKind.GOOGLE_CAST -> CastScanState.SEARCHING_CAST
                            DiscoveryProviderKind.SMART_TV_UPNP -> CastScanState.SEARCHING_SMART_TV
                            DiscoveryProviderKind.DIAL -> CastScanState.SEARCHING_SMART_TV
                            DiscoveryProviderKind.AUTHENTICATED_SHIELD -> CastScanState.SEARCHING_CAST
                        },
                        providerSearchingText(provider.kind), false
                    )
                )
                launch {
                    // A provider coroutine sends its devices and then its Finished event, and the
                    // channel keeps that order, so a provider's devices always arrive before its
                    // Finished event.
                    val result = try {
                        provider.scan(DiscoveryScanContext(generation, environment, startedAt)) { device ->
                            events.send(CoordinatorEvent.Device(provider.kind, device))
                        }
                    } catch (cancelled: CancellationException) {
                        // CancellationException is caught before Exception because it is a
                        // subclass of it; it is reported as CANCELLED and then rethrown so
                        // cancellation still propagates.
                        events.send(CoordinatorEvent.Finished(provider.kind, ProviderScanResult(ProviderRunState.CANCELLED, "Search cancelled")))
                        throw cancelled
                    } catch (error: Exception) {
                        diagnostics.recordException(
                            "CastingDiscovery",
                            "ProviderException",
                            error,
                            mapOf("scanGeneration" to generation, "provider" to provider.kind.name)
                        )
                        ProviderScanResult(ProviderRunState.FAILED, safeProviderFailure(provider.kind), safeFailureCategory(error))
                    } catch (error: LinkageError) {
                        diagnostics.recordException(
                            "CastingDiscovery",
                            "ProviderException",
                            error,
                            mapOf("scanGeneration" to generation, "provider" to provider.kind.name)
                        )
                        ProviderScanResult(ProviderRunState.FAILED, safeProviderFailure(provider.kind), safeFailureCategory(error))
                    }
                    events.send(CoordinatorEvent.Finished(provider.kind, result))
                }
            }

            while (pending > 0) {
                when (val event = events.receive()) {
                    is CoordinatorEvent.Device -> {
                        // The earlier entry is merged in only if the device was already reported
                        // in this pass. A device carried over from the previous status is passed
                        // as new, so its fresh report replaces the old data and is logged as
                        // ReceiverAdded.
                        val previousDevice = if (event.device.id in seenThisScan) devices[event.device.id] else null
                        diagnostics.record(
                            "CastingDiscovery",
                            if (previousDevice == null) "ReceiverAdded" else "ReceiverUpdated",
                            mapOf(
                                "scanGeneration" to generation,
                                "provider" to event.provider.name,
                                "friendlyName" to event.device.name,
                                "protocol" to event.device.protocol.name,
                                "receiverSelected" to event.device.selected,
                                "state" to event.device.state.name
                            )
                        )
                        devices[event.device.id] = mergeDevice(previousDevice, event.device)
                        seenThisScan += event.device.id
                        // For example, two DISCOVERED devices and one READY_TO_CAST give "Checking
                        // 2 devices"; with none left checking and one ready, the text becomes
                        // "Compatible receiver verified".
                        val checking = devices.values.count { it.state == CastDeviceState.DISCOVERED || it.state == CastDeviceState.VERIFYING }
                        verificationSummary = when {
                            checking > 0 -> "Checking $checking ${if (checking == 1) "device" else "devices"}"
                            devices.values.any { it.state == CastDeviceState.READY_TO_CAST } -> "Compatible receiver verified"
                            else -> "Receiver seen; compatibility not verified"
                        }
                        onUpdate(snapshot(generation, startedAt, devices, environment, providerStates, verificationSummary, previous, CastScanState.VERIFYING_DEVICES, "$verificationSummary...", false))
                    }
                    is CoordinatorEvent.Finished -> {
                        providerStates[event.provider] = ProviderStatus(event.result.state, event.result.safeDetail)
                        diagnostics.record(
                            "CastingDiscovery",
                            "ProviderFinished",
                            mapOf("provider" to event.provider.name.lowercase(), "generation" to generation, "outcome" to event.result.state.name.lowercase(), "errorCategory" to event.result.failureCategory)
                        )
                        pending -= 1
                        if (pending > 0) {
                            // Takes the first kind still SEARCHING in enum order. If none is
                            // found, the state falls back to SEARCHING_CAST with the generic
                            // checking text.
                            val current = providerStates.entries.firstOrNull { it.value.state == ProviderRunState.SEARCHING }?.key
                            val scanState = when (current) {
                                DiscoveryProviderKind.SMART_TV_UPNP, DiscoveryProviderKind.DIAL -> CastScanState.SEARCHING_SMART_TV
                                else -> CastScanState.SEARCHING_CAST
                            }
                            onUpdate(snapshot(generation, startedAt, devices, environment, providerStates, verificationSummary, previous, scanState, current?.let(::providerSearchingText) ?: "Checking discovered devices...", false))
                        }
                    }
                }
            }
        }
        // Safe to close here because every producer coroutine has ended when coroutineScope
        // returns.
        events.close()
        staleUnseenDevices(devices, seenThisScan)
        val (state, message) = terminalState(environment, providerStates, devices.values)
        return snapshot(generation, startedAt, devices, environment, providerStates, verificationSummary, previous, state, message, true).also { result ->
            onUpdate(result)
            recordCompletion(result)
        }
        } finally {
            scanMutex.unlock()
        }
    }

    /**
     * Loops over a copy of the keys while writing stale values back into the same map.
     */
    private fun staleUnseenDevices(
        devices: MutableMap<String, CastingDevice>,
        seenThisScan: Set<String>
    ) {
        devices.keys.toList().forEach { id ->
            if (id !in seenThisScan) devices[id] = devices.getValue(id).stale()
        }
    }

    private fun snapshot(
        scanGeneration: Long,
        startedAt: Long,
        devices: Map<String, CastingDevice>,
        environment: LanEnvironment,
        providers: Map<DiscoveryProviderKind, ProviderStatus>,
        verificationSummary: String,
        previous: CastingDiscoveryStatus,
        state: CastScanState,
        message: String,
        completed: Boolean
    ): CastingDiscoveryStatus {
        // Nanoseconds are converted to whole milliseconds, so a start at 1_000_000_000 and a
        // reading of 3_500_000_000 give 2500. Negative differences are clamped to zero.
        val elapsed = ((nanoTime() - startedAt) / 1_000_000L).coerceAtLeast(0L)
        return CastingDiscoveryStatus(
            generation = scanGeneration,
            state = state,
            stageText = message,
            elapsedMs = elapsed,
            devices = devices.values.sortedWith(deviceOrder),
            permission = environment.permission,
            lanCategory = environment.category,
            vpnPresent = environment.vpnPresent,
            providers = providers.toMap(),
            verificationDetail = verificationSummary,
            // Only a completed scan updates this value; otherwise the previous timestamp is kept.
            lastCompletedUnixMs = if (completed) wallTimeMs() else previous.lastCompletedUnixMs
        )
    }

    /**
     * Devices in LAST_SEEN_OFFLINE are left out of the counts. FOUND_NOT_SUPPORTED and
     * FAILED_VERIFICATION both count as unsupported, and provider counts cover every kind in the
     * final snapshot.
     */
    private fun recordCompletion(result: CastingDiscoveryStatus) {
        val visible = result.devices.filterNot { it.state == CastDeviceState.LAST_SEEN_OFFLINE }
        diagnostics.record(
            "CastingDiscovery",
            "ScanCompleted",
            mapOf(
                "outcome" to result.state.name.lowercase(),
                "compatibleCount" to visible.count { it.state == CastDeviceState.READY_TO_CAST },
                "unsupportedCount" to visible.count { it.state == CastDeviceState.FOUND_NOT_SUPPORTED || it.state == CastDeviceState.FAILED_VERIFICATION },
                "providerFailureCount" to result.providers.values.count { it.state == ProviderRunState.FAILED },
                "providerBlockedCount" to result.providers.values.count { it.state == ProviderRunState.BLOCKED },
                "vpnPresent" to result.vpnPresent
            )
        )
    }
}
