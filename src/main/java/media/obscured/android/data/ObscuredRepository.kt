/*
 * Acts as the single entry point between the app and both the media server and cast receivers. At
 * most one `AuthenticatedServerApi` is held in `api`: `selectServer` creates it, `logout` and
 * `disconnectImmediately` drop it, and `currentApi` throws for any server call made while it is
 * null. Server lookup first retries the endpoint remembered in SharedPreferences and checks its
 * identity, then falls back to network discovery, so the usual order is `findServers` or
 * `verifyManual`, then `selectServer`, then one of the authenticate or pairing calls. Casting goes
 * through the provider registry and discovery coordinator, with Google Cast grants tracked per
 * receiver so they can be revoked when a session ends.
 */
package media.obscured.android.data

import android.content.Context
import android.os.Build
import androidx.core.content.edit
import androidx.media3.datasource.DataSource
import java.io.IOException
import java.security.SecureRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Every collaborator is built from the same context and shares one diagnostics store, so events
 * from discovery, TLS checks, casting and sessions all land in the same record.
 */
class ObscuredRepository(context: Context, val diagnostics: DiagnosticsStore) {
    /**
     * Holds the device id and the remembered server fields; `selectServer` writes them,
     * `rememberedEndpoint` reads them and `forgetRememberedServer` removes all of them except the
     * device id.
     */
    private val preferences = context.getSharedPreferences("connection_hints", Context.MODE_PRIVATE)
    private val manualLanProbe = ManualLanProbe(context, diagnostics)
    internal val discovery = DiscoveryService(context, diagnostics)
    private val verifier = ServerVerifier(diagnostics)
    /**
     * A proxy from here is used only when an endpoint's discovery method is "zerotier", or in
     * `verifyManual` when `enabled` is true.
     */
    private val zeroTier = ZeroTierDemoTransport.get(context)
    private val credentialStore = DeviceCredentialStore(context)
    val providerRegistration = ProviderRegistration(context, diagnostics)
    /**
     * Each revoke launched after a Cast session ends runs here without being awaited; the
     * SupervisorJob keeps one failed launch from cancelling the others.
     */
    private val castScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Maps a Google Cast receiver id to the id of the cast grant prepared for it.
     * `prepareGoogleCast` fills it and the session-ended callback empties it.
     */
    private val castGrants = mutableMapOf<String, String>()
    /**
     * Lazy, so the Cast provider is built on first use. Because `initialiseGoogleCast` and
     * `googleCastConnected` check the cast setting before touching it, they never build it while
     * Cast is disabled.
     */
    private val googleCastController by lazy {
        CastProvider(context, diagnostics).apply {
            // If Cast was disabled after the session began, the session is dropped and the
            // receiver is not published. Otherwise it is published to the registry and pinned
            // there.
            onSessionEstablished = established@{ endpoint ->
                if (!providerRegistration.configuration.enabled("cast")) {
                    disconnect()
                    return@established
                }
                providerRegistration.registry.publish(endpoint.asAssociation(ReceiverProviders.cast))
                providerRegistration.registry.pin(endpoint.id)
            }
            // A blank device name means the ended receiver is not known, so every recorded grant
            // is revoked and the map is cleared. Example: with grants {A→g1, B→g2}, ending "A"
            // revokes only g1, while ending "" revokes g1 and g2. Each revoke runs in its own
            // launch, and `runCatching` swallows failures, including the throw from `currentApi`
            // when no server is selected.
            onSessionEnded = { endedDevice ->
                providerRegistration.registry.unpin("cast:$endedDevice")
                val grants =
                    if (endedDevice.isNotBlank()) listOfNotNull(castGrants.remove(endedDevice))
                    else castGrants.values.toList().also { castGrants.clear() }
                grants.forEach { grant ->
                    castScope.launch { runCatching { revokeBasicCast(grant) } }
                }
            }
        }
    }

    /**
     * `listOfNotNull` drops any provider for which `register` returns null, so that provider takes
     * no part in scans.
     */
    private val castingCoordinator = CastingDiscoveryCoordinator(
        AndroidLanEnvironmentInspector(context),
        listOfNotNull(
            providerRegistration.register(ReceiverProviders.dial) {
                DialIdentityProvider(context, diagnostics)
            },
            providerRegistration.register(ReceiverProviders.cast) {
                GoogleCastDiscoveryProvider(context, diagnostics)
            },
            providerRegistration.register(ReceiverProviders.upnp) {
                UpnpDiscoveryService(context, diagnostics)
            },
            providerRegistration.register(ReceiverProviders.native) {
                // This provider gets its receiver list from the server through
                // `secureCastReceivers`, so it can only produce results while a server is
                // selected.
                AuthenticatedShieldDiscoveryProvider(
                    diagnostics,
                    ::secureCastReceivers,
                )
            },
        ),
        diagnostics,
    )
    /**
     * Basic (UPnP) cast playback is controlled directly on the renderer through this client, not
     * through the server API.
     */
    private val avTransport =
        AvTransportClient(diagnostics, AndroidLanEnvironmentInspector(context))
    /**
     * Null until `selectServer` runs. A new selection closes and replaces the previous instance.
     */
    private var api: AuthenticatedServerApi? = null
    /**
     * A stored id is reused only if it is exactly 32 lowercase hex characters. Otherwise 16 random
     * bytes are hex-encoded, two digits per byte (0x0a becomes "0a"), giving 32 characters that
     * are saved and so survive restarts.
     */
    val deviceId: String by lazy {
        preferences.getString(DEVICE_ID, null)
            ?.takeIf { it.matches(Regex("^[0-9a-f]{32}$")) }
            ?: ByteArray(16).also { SecureRandom().nextBytes(it) }
                .joinToString("") { "%02x".format(it) }
                .also { preferences.edit { putString(DEVICE_ID, it) } }
    }
    /**
     * Used for the plain `authenticate` call; the headset and TV flows pass their own names built
     * from the same model string.
     */
    val deviceName: String = androidDeviceName(Build.MODEL)

    /**
     * Requires the UPnP provider to be enabled. The probed device is published as a UPnP
     * association, and the whole registry presentation is returned, not just the new device.
     */
    suspend fun probeManualAddress(address: String): List<CastingDevice> {
        if (!providerRegistration.configuration.enabled("upnp")) {
            throw IllegalStateException("Enable direct-TV discovery first.")
        }
        val device = manualLanProbe.probe(address)
        providerRegistration.registry.publish(device.asAssociation(ReceiverProviders.upnp))
        return providerRegistration.registry.presentation()
    }

    /**
     * When `includeRemembered` is false or no valid remembered endpoint exists, this goes straight
     * to discovery. Otherwise `recoverRememberedServer` drives repeated attempts, each given an
     * attempt number and timeout, and receives discovery as its fallback. If the combined result
     * is empty, that is recorded and an empty list is returned.
     */
    suspend fun findServers(
        includeRemembered: Boolean = true,
        onProgress: (RememberedServerRecoveryProgress) -> Unit = {},
    ): List<ServerEndpoint> {
        val remembered = rememberedEndpoint().takeIf { includeRemembered }
        return if (remembered != null) {
            recoverRememberedServer(
                attempt = { attemptNumber, timeoutMs ->
                    diagnostics.record(
                        "Connection",
                        "RememberedServerAttempt",
                        mapOf(
                            "attempt" to attemptNumber,
                            "timeoutMs" to timeoutMs,
                        ),
                    )
                    try {
                        // The remembered discovery method is carried through, so a ZeroTier server
                        // stays tagged "zerotier" and later gets its proxy again in
                        // `selectServer`. A proxy is only requested for that method.
                        val endpoint = verifier.probe(
                            ServerAddress(remembered.host, remembered.port),
                            DiscoveryHint(
                                remembered.serverId,
                                remembered.friendlyName,
                                remembered.host,
                                remembered.port,
                                1,
                                "remembered",
                            ),
                            if (remembered.discoveryMethod == "zerotier") "zerotier" else "remembered",
                            timeoutMs,
                            proxy = remembered.takeIf { it.discoveryMethod == "zerotier" }
                                ?.let { zeroTier.proxyFor(ServerAddress(it.host, it.port)) },
                        )
                        // The remembered snapshot read at the start is passed explicitly, so every
                        // attempt is checked against the same identity.
                        enforceRememberedIdentity(endpoint, remembered)
                    } catch (error: ServerIdentityChangedException) {
                        // An identity change is rethrown so it is not mistaken for an unreachable
                        // server. Every other exception is recorded and turned into a null result
                        // for this attempt.
                        throw error
                    } catch (error: Exception) {
                        diagnostics.record(
                            "Connection",
                            "RememberedServerAttemptFailed",
                            mapOf(
                                "attempt" to attemptNumber,
                                "errorCategory" to error.javaClass.simpleName,
                            ),
                        )
                        null
                    }
                },
                fallback = { discoverVerifiedServers() },
                onProgress = onProgress,
            ).ifEmpty {
                    // Reached only when both the remembered attempts and the discovery fallback
                    // produced nothing.
                    diagnostics.record("Connection", "RememberedServerUnavailable")
                    emptyList()
                }
        } else {
            discoverVerifiedServers()
        }
    }

    /**
     * Each discovery hint is probed on the IO dispatcher. The semaphore allows at most four probes
     * at once, so ten hints run as at most four concurrent probes. A failed probe is recorded and
     * becomes null. `awaitAll` keeps hint order, so `distinctBy` keeps the first verified endpoint
     * for each server id.
     */
    private suspend fun discoverVerifiedServers(): List<ServerEndpoint> {
        val hints = discovery.discover()
        val verificationLimit = Semaphore(VERIFICATION_CONCURRENCY)
        return coroutineScope {
            hints.map { hint ->
                async(Dispatchers.IO) {
                    verificationLimit.withPermit {
                        runCatching {
                            verifier.probe(
                                ServerAddress(hint.host, hint.port),
                                hint,
                                discovery.effectiveMethod(),
                            )
                        }.onFailure { error ->
                            diagnostics.record(
                                "Nsd",
                                "ResolveFailed",
                                mapOf("errorCategory" to error.javaClass.simpleName),
                            )
                        }.getOrNull()
                    }
                }
            }.awaitAll().filterNotNull().distinctBy { it.serverId }
        }
    }

    fun discoveryOutcome() = discovery.lastOutcome

    /**
     * Without ZeroTier, the address is probed directly as "manual". Every successful path runs the
     * remembered-identity check before returning.
     */
    suspend fun verifyManual(input: String): ServerEndpoint {
        val address = ServerAddress.parse(input)
        if (!zeroTier.enabled) {
            return enforceRememberedIdentity(verifier.probe(address, method = "manual"))
        }
        val zeroTierProxy = zeroTier.proxyFor(address)
        // This try either returns from the function on success or yields the caught IOException.
        // Other exception types propagate straight away.
        val zeroTierFailure =
            try {
                return enforceRememberedIdentity(
                    verifier.probe(
                        address,
                        method = "zerotier",
                        proxy = zeroTierProxy,
                    )
                )
            } catch (error: IOException) {
                error
            }
        // A TLS verification failure through ZeroTier is rethrown at once, without a direct retry.
        if (zeroTierFailure.isTlsVerificationFailure()) throw zeroTierFailure
        return try {
            // Unless TLS verification failed, retry the address directly; a
            // failure there reports the original ZeroTier error.
            enforceRememberedIdentity(verifier.probe(address, method = "manual"))
        } catch (ordinaryFailure: IOException) {
            throw zeroTierFailure
        }
    }

    /**
     * The identity check runs before anything changes, so a mismatch leaves the current API and
     * the stored preferences untouched. The proxy comes from `activeProxyFor`, and only for
     * ZeroTier endpoints.
     */
    fun selectServer(endpoint: ServerEndpoint) {
        enforceRememberedIdentity(endpoint)
        api?.closeImmediately()
        api = AuthenticatedServerApi(
            endpoint,
            diagnostics,
            proxy =
                endpoint.takeIf { it.discoveryMethod == "zerotier" }?.let {
                    zeroTier.activeProxyFor(ServerAddress(it.host, it.port))
                },
        )
        // These keys must match those read in `rememberedEndpoint` and removed in
        // `forgetRememberedServer`. The stored connection method decides whether later recovery
        // goes through ZeroTier.
        preferences.edit {
            putString("server_id", endpoint.serverId)
            putString("friendly_name", endpoint.friendlyName)
            putString("host", endpoint.host)
            putInt("port", endpoint.port)
            putString("spki_pin", endpoint.spkiPin)
            putString("identity_fingerprint", endpoint.identityFingerprint)
            putString("certificate_fingerprint", endpoint.certificateFingerprint)
            putString("product_version", endpoint.productVersion)
            putString("connection_method", endpoint.discoveryMethod)
        }
        diagnostics.record("Connection", "Selected", mapOf("serverId" to endpoint.serverId))
    }

    /**
     * An empty password fails with IllegalArgumentException before any network call. With no
     * server selected, `currentApi` throws IllegalStateException.
     */
    suspend fun authenticate(password: String) {
        require(password.isNotEmpty()) { "Enter the server password." }
        currentApi().authenticate(password, deviceId, deviceName)
    }

    /**
     * Same checks as `authenticate`, but sent with the headset device name and the decode
     * capabilities.
     */
    suspend fun authenticateHeadset(password: String, capabilities: DecodeCapabilities) {
        require(password.isNotEmpty()) { "Enter the server password." }
        currentApi().authenticateHeadset(
            password,
            deviceId,
            headsetDeviceName(Build.MODEL),
            capabilities,
        )
    }

    /**
     * Pairing needs no password and identifies the device by id, headset name and capabilities.
     */
    suspend fun startPairing(capabilities: DecodeCapabilities) =
        currentApi().startPairing(
            deviceId,
            headsetDeviceName(Build.MODEL),
            capabilities,
        )

    /**
     * Results other than Approved are returned unchanged. An approval without a trust credential
     * throws DeviceCredentialRejectedException. If storing the credential fails, the server
     * session is logged out before the error is rethrown, so the device is not left signed in with
     * nothing stored for `reconnectHeadset`.
     */
    suspend fun pollPairing(pairingId: String) =
        currentApi().let { api ->
            val result = api.pollPairing(pairingId, deviceId)
            if (result is PairingPollResult.Approved) {
                val trustCredential =
                    result.session.trustCredential ?: throw DeviceCredentialRejectedException()
                try {
                    credentialStore.save(api.endpoint, deviceId, trustCredential)
                    diagnostics.record(
                        "Credential",
                        "StoredWithAndroidKeystore",
                        mapOf("serverId" to api.endpoint.serverId),
                    )
                } catch (error: Exception) {
                    api.logout()
                    throw error
                }
            }
            result
        }

    /**
     * Same checks as `authenticate`, but sent with the name from `shieldDeviceName`.
     */
    suspend fun authenticateTV(password: String, capabilities: DecodeCapabilities) {
        require(password.isNotEmpty()) { "Enter the server password." }
        currentApi()
            .authenticateTV(password, deviceId, shieldDeviceName(Build.MODEL), capabilities)
    }

    /**
     * Returns false when no server is selected. Otherwise it only checks local storage for the
     * current endpoint and device id, without contacting the server.
     */
    fun hasTrustedCredential(): Boolean {
        val endpoint = api?.endpoint ?: return false
        return credentialStore.load(endpoint, deviceId) != null
    }

    /**
     * A missing credential and a credential the server says to forget both end in
     * DeviceCredentialRejectedException, so callers handle them the same way. `clear()` takes no
     * endpoint argument. Any other error is rethrown unchanged.
     */
    suspend fun reconnectHeadset(capabilities: DecodeCapabilities) {
        val api = currentApi()
        val credential =
            credentialStore.load(api.endpoint, deviceId) ?: throw DeviceCredentialRejectedException()
        runCatching {
                api.reconnectHeadset(
                    deviceId,
                    headsetDeviceName(Build.MODEL),
                    credential,
                    capabilities,
                )
            }
            .getOrElse { error ->
                if (error is ApiException && error.shouldForgetTrustedCredential()) {
                    credentialStore.clear()
                    diagnostics.record(
                        "Credential",
                        "RejectedAndCleared",
                        mapOf("serverId" to api.endpoint.serverId),
                    )
                    throw DeviceCredentialRejectedException()
                }
                throw error
            }
    }

    fun clearTrustedCredential() {
        credentialStore.clear()
        diagnostics.record("Credential", "Cleared")
    }

    suspend fun catalogue() = currentApi().catalogue()

    /**
     * The full catalogue is fetched and the retained item is matched against it. Diagnostics hold
     * only fingerprints of ids and content identities, never the raw values.
     */
    suspend fun reconcileMedia(retained: RemoteMedia): RemoteMedia {
        val catalogue = currentApi().catalogue()
        diagnostics.record(
            "CastingReconciliation",
            "Started",
            mapOf(
                "retainedIdFingerprint" to diagnosticFingerprint(retained.id),
                "retainedIdentityFingerprint" to diagnosticFingerprint(retained.contentIdentity),
                "catalogueItemCount" to catalogue.size,
            ),
        )
        val reconciliation = reconcileMediaAfterRefresh(retained, catalogue)
        val resolved = reconciliation.media
        val diagnostic =
            mapOf(
                "outcome" to reconciliation.outcome.name.lowercase(),
                "candidateCount" to reconciliation.candidateCount,
                "catalogueItemCount" to catalogue.size,
                "retainedIdFingerprint" to diagnosticFingerprint(retained.id),
                "retainedIdentityFingerprint" to diagnosticFingerprint(retained.contentIdentity),
                "resolvedIdFingerprint" to diagnosticFingerprint(resolved?.id.orEmpty()),
                "resolvedIdentityFingerprint" to
                    diagnosticFingerprint(resolved?.contentIdentity.orEmpty()),
            )
        // A resolved item is returned whatever the outcome name says.
        if (resolved != null) {
            diagnostics.record("CastingReconciliation", "Completed", diagnostic)
            return resolved
        }

        diagnostics.record("CastingReconciliation", "Failed", diagnostic)
        // Only GENUINE_UNAVAILABLE maps to MediaUnavailableException. Every other unresolved
        // outcome becomes a reconciliation error.
        throw when (reconciliation.outcome) {
            MediaReconciliationOutcome.GENUINE_UNAVAILABLE -> MediaUnavailableException()
            else ->
                MediaReconciliationException(
                    "Media identity could not be reconciled after catalogue refresh",
                )
        }
    }

    suspend fun playlists() = currentApi().playlists()

    /**
     * Pages default to 60 items starting at `offset`.
     */
    suspend fun cataloguePage(offset: Int, limit: Int = 60) =
        currentApi().cataloguePage(offset, limit)

    suspend fun logicalFolders() = currentApi().logicalFolders()

    suspend fun thumbnail(mediaId: String, frameIndex: Int = 0) =
        currentApi().thumbnail(mediaId, frameIndex)

    suspend fun rebuildThumbnail(mediaId: String) = currentApi().rebuildThumbnail(mediaId)

    suspend fun image(mediaId: String) = currentApi().image(mediaId)

    /**
     * Unlike the other server calls, this returns false rather than throwing when no server is
     * selected.
     */
    suspend fun validateSession() = api?.validateSession() ?: false

    suspend fun savedMoments(mediaId: String) = currentApi().savedMoments(mediaId)

    suspend fun addMarker(mediaId: String, positionMs: Long, name: String = "") =
        currentApi().addMarker(mediaId, positionMs, name)

    suspend fun renameMarker(mediaId: String, markerId: String, name: String) =
        currentApi().renameMarker(mediaId, markerId, name)

    suspend fun deleteMarker(mediaId: String, markerId: String) =
        currentApi().deleteMarker(mediaId, markerId)

    suspend fun savePlaybackSession(mediaId: String, input: SavePlaybackSessionRequest) =
        currentApi().savePlaybackSession(mediaId, input)

    suspend fun renamePlaybackSession(mediaId: String, sessionId: String, name: String) =
        currentApi().renamePlaybackSession(mediaId, sessionId, name)

    suspend fun deletePlaybackSession(mediaId: String, sessionId: String) =
        currentApi().deletePlaybackSession(mediaId, sessionId)

    suspend fun addSkipScene(mediaId: String, input: SkipSceneRequest) =
        currentApi().addSkipScene(mediaId, input)

    suspend fun updateSkipScene(mediaId: String, sceneId: String, input: SkipSceneRequest) =
        currentApi().updateSkipScene(mediaId, sceneId, input)

    suspend fun deleteSkipScene(mediaId: String, sceneId: String) =
        currentApi().deleteSkipScene(mediaId, sceneId)

    /**
     * Marks the play tap in diagnostics before the server creates playback.
     */
    suspend fun createPlayback(media: RemoteMedia): ActivePlayback {
        diagnostics.markPlayTap(media.id)
        return currentApi().createPlayback(media)
    }

    /**
     * Same server call as `createPlayback`, but without marking a play tap, so a recreation is not
     * logged as a new tap.
     */
    suspend fun recreatePlayback(media: RemoteMedia): ActivePlayback =
        currentApi().createPlayback(media)

    /**
     * This is not suspend, but it still throws IllegalStateException when no server is selected.
     */
    fun mediaDataSourceFactory(): DataSource.Factory = currentApi().mediaDataSourceFactory()

    suspend fun heartbeat(playbackId: String, active: Boolean = true) =
        currentApi().heartbeat(playbackId, active)

    suspend fun beginPlaybackHistory(mediaId: String, startFromBeginning: Boolean = false) =
        currentApi().beginPlaybackHistory(mediaId, startFromBeginning)

    suspend fun checkpointPlayback(mediaId: String, update: PlaybackUpdate) =
        currentApi().checkpointPlayback(mediaId, update)

    suspend fun stopPlayback(playbackId: String) = currentApi().stopPlayback(playbackId)

    /**
     * The `&&` short-circuits, so with Cast disabled this returns false without building the
     * controller.
     */
    fun initialiseGoogleCast(): Boolean =
        providerRegistration.configuration.enabled("cast") &&
            googleCastController.initialise()

    /**
     * Returns an empty string when no API exists.
     */
    fun lastAuthenticationFailure() = api?.lastAuthenticationFailure.orEmpty()

    suspend fun selectGoogleCast(receiverId: String): String =
        googleCastController.selectAndConnect(receiverId)

    /**
     * True only when Cast is enabled, the address is non-blank and the controller's selected IP
     * for that receiver is exactly this address.
     */
    fun googleCastConnected(receiverId: String, address: String): Boolean =
        providerRegistration.configuration.enabled("cast") &&
            address.isNotBlank() && googleCastController.selectedReceiverIp(receiverId) == address

    /**
     * With no API, this reports all three flags false instead of throwing.
     */
    fun authenticationStateEvidence() =
        api?.authenticationStateEvidence()
            ?: AuthenticationStateEvidence(apiPresent = false, tokenPresent = false, leaseUsable = false)

    /**
     * Returns null when no API exists.
     */
    fun armPostCastRequestObservation() = api?.armPostCastRequestObservation()

    /**
     * The registry is told a scan is starting, then the coordinator scans. Each interim update
     * replaces the coordinator's device list with the registry presentation, filtered to endpoints
     * whose protocol can cast `media`, or unfiltered when `media` is null. The final status always
     * carries the unfiltered presentation.
     */
    suspend fun discoverCasting(
        previous: CastingDiscoveryStatus = CastingDiscoveryStatus(),
        media: RemoteMedia? = null,
        onUpdate: suspend (CastingDiscoveryStatus) -> Unit,
    ): CastingDiscoveryStatus =
        providerRegistration.registry
            .beginScan()
            .let {
                castingCoordinator.scan(previous) { status ->
                    onUpdate(
                        status.copy(
                            devices = providerRegistration.registry.presentation { association -> media == null || canCastMedia(media, association.endpoint.protocol) },
                        ),
                    )
                }
            }.let { status ->
                status.copy(devices = providerRegistration.registry.presentation())
            }

    /**
     * Runs a full casting scan with no interim updates and keeps only devices that have a UPnP
     * renderer.
     */
    suspend fun discoverSmartTVs(): List<UpnpRenderer> =
        discoverCasting { }.devices.mapNotNull { it.renderer }

    suspend fun castSettings() = currentApi().castSettings()

    suspend fun updateCastSettings(value: CastSettingsRequest) =
        currentApi().updateCastSettings(value)

    /**
     * Evidence is "ASSUMED" when the renderer reported no MIME types and "PROBED" otherwise.
     * Unlike the explicit overload, this one does not call `diagnostics.protect`.
     */
    suspend fun createBasicCast(
        media: RemoteMedia,
        renderer: UpnpRenderer,
        sendRealTitle: Boolean,
        castAttemptId: String,
    ): BasicCastCreated =
        currentApi().createBasicCast(
            BasicCastRequest(
                mediaId = media.id,
                receiverIp = renderer.receiverIp,
                receiverName = renderer.friendlyName,
                sendRealTitle = sendRealTitle,
                provider = "upnp",
                targetClass = receiverTargetClass(renderer),
                evidence =
                    when {
                        renderer.supportedMimeTypes.isEmpty() -> "ASSUMED"
                        else -> "PROBED"
                    },
                castAttemptId = castAttemptId,
                receiverManufacturer = renderer.manufacturer,
                receiverModel = renderer.model,
                receiverModelNumber = renderer.modelNumber,
                receiverSupportsMpegTs = renderer.supportedMimeTypes.supportsMpegTs(),
            ),
        )

    /**
     * The media and receiver names are registered with diagnostics protection before the request.
     * Without a renderer, the manufacturer and model fields are empty, and MPEG-TS support is
     * computed from an empty list.
     */
    suspend fun createBasicCast(
        media: RemoteMedia,
        receiverIp: String,
        receiverName: String,
        sendRealTitle: Boolean,
        castAttemptId: String,
        provider: String = "upnp",
        targetClass: String = "BasicTV",
        evidence: String = "ASSUMED",
        renderer: UpnpRenderer? = null,
    ): BasicCastCreated {
        diagnostics.protect(media.name, receiverName)
        return currentApi().createBasicCast(
            BasicCastRequest(
                mediaId = media.id,
                receiverIp = receiverIp,
                receiverName = receiverName,
                sendRealTitle = sendRealTitle,
                provider = provider,
                targetClass = targetClass,
                evidence = evidence,
                castAttemptId = castAttemptId,
                receiverManufacturer = renderer?.manufacturer.orEmpty(),
                receiverModel = renderer?.model.orEmpty(),
                receiverModelNumber = renderer?.modelNumber.orEmpty(),
                receiverSupportsMpegTs = (renderer?.supportedMimeTypes ?: emptyList()).supportsMpegTs(),
            ),
        )
    }

    /**
     * The renderer control calls from here down go to the device through `avTransport` and need no
     * selected server. Only creating and revoking a cast grant go through `currentApi`.
     */
    suspend fun prepareBasicCast(renderer: UpnpRenderer, cast: BasicCastCreated) =
        avTransport.loadMedia(renderer, cast)

    suspend fun playBasicCast(renderer: UpnpRenderer) = avTransport.play(renderer)

    suspend fun pauseBasicCast(renderer: UpnpRenderer) = avTransport.pause(renderer)

    /**
     * Both steps are handed to `revokeThenStop`: revoking the server grant for `sessionId` and
     * stopping the renderer.
     */
    suspend fun stopBasicCast(renderer: UpnpRenderer, sessionId: String) {
        revokeThenStop(
            revoke = { revokeBasicCast(sessionId) },
            stop = { avTransport.stop(renderer) },
        )
    }

    suspend fun revokeBasicCast(sessionId: String) =
        currentApi().stopBasicCast(sessionId)

    suspend fun seekBasicCast(renderer: UpnpRenderer, positionMs: Long) =
        avTransport.seek(renderer, positionMs)

    suspend fun basicCastPosition(renderer: UpnpRenderer) = avTransport.position(renderer)

    suspend fun basicCastTransportState(renderer: UpnpRenderer) =
        avTransport.transportState(renderer)

    suspend fun basicCastTransportStatus(renderer: UpnpRenderer) =
        avTransport.transportStatus(renderer)

    suspend fun setBasicCastMute(renderer: UpnpRenderer, muted: Boolean) =
        avTransport.setMute(renderer, muted)

    suspend fun basicCastMuted(renderer: UpnpRenderer) = avTransport.muted(renderer)

    suspend fun setGoogleCastMute(receiverId: String, muted: Boolean) =
        googleCastController.setMute(receiverId, muted)

    fun googleCastMuted(receiverId: String) = googleCastController.muted(receiverId)

    /**
     * The level is clamped to 0..1 and scaled to a whole percentage, truncating. For example,
     * 0.555 becomes 55, 1.3 becomes 100 and -0.2 becomes 0.
     */
    suspend fun setBasicCastVolume(renderer: UpnpRenderer, level: Float) =
        avTransport.setVolume(renderer, (level.coerceIn(0f, 1f) * 100).toInt())

    /**
     * The reverse mapping: a renderer volume of 55 is returned as 0.55.
     */
    suspend fun basicCastVolume(renderer: UpnpRenderer) =
        avTransport.volume(renderer) / 100f

    /**
     * Throws when the Cast provider is disabled. `put` returns the grant already recorded for this
     * receiver, and it is revoked only if it differs from the new one. Example: R held g1, and
     * preparing g2 records R→g2 and revokes g1, while preparing g1 again revokes nothing. The new
     * grant is recorded before `loadMedia`, so it is still revoked when the session ends even if
     * loading fails.
     */
    suspend fun prepareGoogleCast(receiverId: String, cast: BasicCastCreated) {
        if (!providerRegistration.configuration.enabled("cast")) {
            throw IllegalStateException("Cast provider disabled")
        }
        /* A different grant already prepared for this receiver is revoked
           before the new media is loaded. */
        castGrants.put(receiverId, cast.id)?.takeIf { it != cast.id }?.let { previous ->
            cleanupOwnedCastSession { revokeBasicCast(previous) }
        }
        googleCastController.loadMedia(receiverId, cast)
    }

    /**
     * The level is passed through as given, unlike basic-cast volume, which is clamped and scaled
     * here.
     */
    suspend fun setGoogleCastVolume(receiverId: String, level: Double) =
        googleCastController.setVolume(receiverId, level)

    fun disconnectGoogleCast() = googleCastController.disconnect()

    fun closeCastProvider() = googleCastController.close()

    suspend fun playGoogleCast(receiverId: String) = googleCastController.play(receiverId)

    suspend fun pauseGoogleCast(receiverId: String) = googleCastController.pause(receiverId)

    suspend fun stopGoogleCast(receiverId: String) = googleCastController.stop(receiverId)

    suspend fun seekGoogleCast(receiverId: String, positionMs: Long) =
        googleCastController.seek(receiverId, positionMs)

    fun googleCastPosition(receiverId: String) = googleCastController.position(receiverId)

    fun googleCastIsPlaying(receiverId: String) = googleCastController.isPlaying(receiverId)

    /**
     * Reading this builds the lazy controller, even while Cast is disabled.
     */
    val castProviderState: StateFlow<CastProviderState>
        get() = googleCastController.state

    /**
     * Also passed to the native discovery provider as its source of receivers.
     */
    suspend fun secureCastReceivers(): List<SecureCastReceiver> =
        currentApi().secureCastReceivers()

    suspend fun sendSecureCast(receiverId: String, assetId: String, positionMs: Long) =
        currentApi().sendSecureCast(receiverId, assetId, positionMs)

    suspend fun waitSecureCastCommand(waitSeconds: Int = 20) =
        currentApi().waitSecureCastCommand(waitSeconds)

    /**
     * `api` is cleared before the network logout, so later calls cannot reach the old session even
     * if that logout suspends or throws. The event is recorded either way.
     */
    suspend fun logout() {
        val current = api
        api = null
        try {
            current?.logout()
        } finally {
            diagnostics.record("Session", "LoggedOut")
        }
    }

    /**
     * Closes the API locally with no server logout, then clears it.
     */
    fun disconnectImmediately() {
        api?.closeImmediately()
        api = null
        diagnostics.record("Session", "Disconnected")
    }

    /**
     * Keeps the API object; only its session is expired, so later calls still find a selected
     * server.
     */
    fun expireSessionImmediately() {
        api?.expireSessionImmediately()
        diagnostics.record("Session", "ExplicitExpiryApplied")
    }

    fun currentEndpoint() = api?.endpoint

    /**
     * Throws IllegalStateException when no server is selected.
     */
    fun pinRecoveryApi(): AuthenticatedServerApi = currentApi()

    /**
     * Removes exactly the keys written by `selectServer`, so a key added there must also be
     * removed here. The device id is kept, so this device keeps the same identity with the next
     * server.
     */
    fun forgetRememberedServer() {
        disconnectImmediately()
        clearTrustedCredential()
        preferences.edit {
            remove("server_id")
            remove("friendly_name")
            remove("host")
            remove("port")
            remove("spki_pin")
            remove("identity_fingerprint")
            remove("certificate_fingerprint")
            remove("product_version")
            remove("connection_method")
        }
        diagnostics.record("Tls", "RememberedIdentityForgotten")
    }

    /**
     * The guard behind every server call that needs a selected server.
     */
    private fun currentApi(): AuthenticatedServerApi =
        api ?: throw IllegalStateException("No server is connected.")

    /**
     * Only an endpoint with the same server id as the remembered one is compared. A different id
     * passes unchecked. Example: remembered id X with pin P; endpoint X with a different identity
     * is recorded and throws; endpoint Y is returned. The default argument reads the preferences
     * again on each call.
     */
    private fun enforceRememberedIdentity(
        endpoint: ServerEndpoint,
        remembered: ServerEndpoint? = rememberedEndpoint(),
    ): ServerEndpoint {
        if (
            remembered != null &&
                endpoint.serverId == remembered.serverId &&
                !sameServerIdentity(remembered, endpoint)
        ) {
            diagnostics.record(
                "Tls",
                "PeerIdentityMismatch",
                mapOf(
                    "serverId" to endpoint.serverId,
                    "host" to endpoint.host,
                    "port" to endpoint.port,
                ),
            )
            throw ServerIdentityChangedException()
        }
        return endpoint
    }

    /**
     * Any missing required key or failed check returns null, which sends `findServers` to plain
     * discovery.
     */
    private fun rememberedEndpoint(): ServerEndpoint? {
        val id = preferences.getString("server_id", null) ?: return null
        val host = preferences.getString("host", null) ?: return null
        // A missing port reads as 0, which fails the 1..65535 range check below.
        val port = preferences.getInt("port", 0)
        val spkiPin = preferences.getString("spki_pin", null) ?: return null
        val identityFingerprint = preferences.getString("identity_fingerprint", null) ?: return null
        // The id must be 32 lowercase hex characters, the pin must start with "sha256/" and the
        // identity fingerprint must be exactly 95 characters.
        if (
            !id.matches(Regex("^[0-9a-f]{32}$")) ||
                host.isEmpty() ||
                port !in 1..65535 ||
                !spkiPin.startsWith("sha256/") ||
                identityFingerprint.length != 95
        ) {
            return null
        }
        // The base URL is always rebuilt as https from the stored host and port. A missing
        // friendly name falls back to "Obscured Media", and a missing method to "remembered".
        return ServerEndpoint(
            serverId = id,
            friendlyName = preferences.getString("friendly_name", null).orEmpty().ifEmpty { "Obscured Media" },
            host = host,
            port = port,
            baseUrl = "https://$host:$port",
            spkiPin = spkiPin,
            identityFingerprint = identityFingerprint,
            certificateFingerprint =
                preferences.getString("certificate_fingerprint", null).orEmpty(),
            productVersion = preferences.getString("product_version", null).orEmpty(),
            discoveryMethod = preferences.getString("connection_method", "remembered")
                ?: "remembered",
        )
    }

    private companion object {
        const val DEVICE_ID = "device_id"
        /**
         * Upper bound on concurrent server probes in `discoverVerifiedServers`.
         */
        const val VERIFICATION_CONCURRENCY = 4
    }
}
