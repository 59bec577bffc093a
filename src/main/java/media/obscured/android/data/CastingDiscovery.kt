/*
 * Orders and merges device observations from the discovery providers and turns a finished scan
 * into one result state with a user-facing message. deviceOrder sorts devices by state group, then
 * by case-insensitive name, then by id. mergeDevice folds each new observation into the earlier
 * one using a capability rank. terminalState checks device states, provider run states and the LAN
 * environment in a fixed order of priority. The remaining helpers return fixed text for each
 * provider kind and reduce an exception to a short class-name label.
 */
package media.obscured.android.data

/**
 * Display groups: ready first, then in progress, then seen but unusable, then unreachable, with
 * offline last.
 */
private val stateOrder = compareBy<CastingDevice> {
    when (it.state) {
        CastDeviceState.READY_TO_CAST -> 0
        CastDeviceState.VERIFYING,
        CastDeviceState.DISCOVERED,
        -> 1
        CastDeviceState.FOUND_NOT_SUPPORTED,
        CastDeviceState.FAILED_VERIFICATION,
        -> 2
        CastDeviceState.TEMPORARILY_UNREACHABLE -> 3
        CastDeviceState.LAST_SEEN_OFFLINE -> 4
    }
}
private val nameOrder = stateOrder.thenBy { it.name.lowercase() }
/**
 * The final tie-break by id makes the order total, so two devices with the same state and name
 * still sort the same way every time.
 */
internal val deviceOrder = nameOrder.thenBy { it.id }

// Keeps the earlier, more capable observation unless it was stale or the new one is only a temporary outage.
internal fun mergeDevice(old: CastingDevice?, observed: CastingDevice): CastingDevice = when {
    // An offline old entry or a new outage report always replaces the old value, so rank never
    // hides a change in reachability.
    old == null || old.state == CastDeviceState.LAST_SEEN_OFFLINE ||
        observed.state == CastDeviceState.TEMPORARILY_UNREACHABLE -> observed
    // Ties go to the new observation. Example: an old VERIFYING (3) against a new DISCOVERED (2)
    // keeps the old entry but takes the new selected flag.
    capabilityRank(observed.state) >= capabilityRank(old.state) -> observed
    else -> old.copy(selected = observed.selected)
}

/**
 * Unlike stateOrder, a not-supported or failed-verification result (4) outranks VERIFYING and
 * DISCOVERED, so a later in-progress report does not overwrite a settled negative result.
 */
private fun capabilityRank(state: CastDeviceState): Int = when (state) {
    CastDeviceState.READY_TO_CAST -> 5
    CastDeviceState.VERIFYING -> 3
    CastDeviceState.DISCOVERED -> 2
    CastDeviceState.FOUND_NOT_SUPPORTED,
    CastDeviceState.FAILED_VERIFICATION,
    -> 4
    CastDeviceState.TEMPORARILY_UNREACHABLE -> 1
    CastDeviceState.LAST_SEEN_OFFLINE -> 0
}

fun terminalState(
    environment: LanEnvironment,
    providers: Map<DiscoveryProviderKind, ProviderStatus>,
    devices: Collection<CastingDevice>,
): Pair<CastScanState, String> {
    // Offline last-seen entries count toward no result.
    val visible = devices.filterNot { it.state == CastDeviceState.LAST_SEEN_OFFLINE }
    val ready = visible.count { it.state == CastDeviceState.READY_TO_CAST }
    // Unreachable devices count as found, so they lead to the incompatible-only result rather than
    // the no-devices result.
    val found = visible.count {
        it.state in setOf(
            CastDeviceState.FOUND_NOT_SUPPORTED,
            CastDeviceState.FAILED_VERIFICATION,
            CastDeviceState.TEMPORARILY_UNREACHABLE,
        )
    }
    val failed = providers.values.count { it.state == ProviderRunState.FAILED }
    // finished counts providers in any end state, so together with failed it shows whether every
    // finished provider failed.
    val finished = providers.values.count {
        it.state in setOf(ProviderRunState.COMPLETE, ProviderRunState.DEGRADED, ProviderRunState.FAILED)
    }
    // The branches are tried in order, and the first three apply only when no device is ready.
    return when {
        ready == 0 && environment.permission in setOf(
            LocalNetworkPermissionState.REQUIRED,
            LocalNetworkPermissionState.DENIED,
        ) -> CastScanState.PERMISSION_REQUIRED to
            "Local-network access is required to search for smart TVs."
        ready == 0 && environment.category in setOf(
            LanCategory.VPN_ONLY,
            LanCategory.CELLULAR_ONLY,
            LanCategory.UNAVAILABLE,
            LanCategory.NO_LOCAL_ROUTE,
        ) -> CastScanState.NETWORK_UNAVAILABLE to
            "Connect this Android device to the same trusted Wi-Fi or Ethernet network as the receiver."
        // Example: two providers FAILED and one RUNNING give failed 2 and finished 2, which means
        // FAILED. If the third were BLOCKED, this branch is skipped and the next one applies. An
        // empty provider map never reaches this branch.
        ready == 0 && failed > 0 && failed == finished &&
            providers.values.none { it.state == ProviderRunState.BLOCKED } -> CastScanState.FAILED to
            "Discovery providers could not complete. Check the detailed status and search again."
        // Any provider that failed, was blocked or is degraded marks the scan as partial, even
        // when receivers are ready.
        providers.values.any {
            it.state in setOf(ProviderRunState.FAILED, ProviderRunState.BLOCKED, ProviderRunState.DEGRADED)
        } -> CastScanState.BLOCKED_OR_DEGRADED to when {
            ready > 0 -> "TV search only partially completed - $ready compatible receiver(s) available, " +
                "but other discovery methods were blocked or failed. See detailed status."
            else -> "TV discovery could not fully complete. Some searches were blocked or failed; " +
                "this does not mean no TVs are present. See detailed status."
        }
        ready > 0 -> CastScanState.COMPLETE_WITH_COMPATIBLE_DEVICES to
            "Search complete - $ready compatible ${if (ready == 1) "receiver is" else "receivers are"} " +
                "available. Google Cast may require selection."
        // A captive network only matters here once nothing is ready and no provider had problems.
        environment.category == LanCategory.CAPTIVE_OR_ISOLATED -> CastScanState.BLOCKED_OR_DEGRADED to
            "Nearby-device discovery is restricted by the current network."
        // The final else also covers an empty device list.
        found > 0 -> CastScanState.COMPLETE_WITH_INCOMPATIBLE_DEVICES_ONLY to
            "Search complete - devices were seen, but none advertised a supported casting path."
        else -> CastScanState.COMPLETE_NO_DEVICES to
            "Search complete - no compatible receiver advertisement was received."
    }
}

internal fun providerSearchingText(kind: DiscoveryProviderKind): String = when (kind) {
    DiscoveryProviderKind.DIAL -> "Identifying nearby TVs..."
    DiscoveryProviderKind.GOOGLE_CAST -> "Searching for Google Cast devices..."
    DiscoveryProviderKind.SMART_TV_UPNP -> "Searching for smart TVs..."
    DiscoveryProviderKind.AUTHENTICATED_SHIELD -> "Checking authenticated Shield receivers..."
}

/**
 * Returns fixed text for each kind and never includes details from the exception.
 */
internal fun safeProviderFailure(kind: DiscoveryProviderKind): String = when (kind) {
    DiscoveryProviderKind.DIAL -> "TV identification failed"
    DiscoveryProviderKind.GOOGLE_CAST -> "Google Cast provider failed"
    DiscoveryProviderKind.SMART_TV_UPNP -> "Smart-TV discovery failed"
    DiscoveryProviderKind.AUTHENTICATED_SHIELD -> "Authenticated Shield check failed"
}

/**
 * Keeps only the exception's simple class name, turns other characters into underscores and caps
 * the result at 80 characters. Anonymous classes have a blank simple name and fall back to
 * UnknownProviderFailure.
 */
internal fun safeFailureCategory(error: Throwable): String =
    error.javaClass.simpleName.replace(Regex("[^A-Za-z0-9_.-]"), "_").take(80)
        .ifBlank { "UnknownProviderFailure" }
