/*
 * Collects provider associations, groups them into logical receivers, ranks their playback routes
 * and projects one displayable device per receiver. A scan calls beginScan to mark every candidate
 * unavailable, then publish for each association seen again. devices() regroups on every call and
 * writes identity and preference entries back to the evidence store. rank() and presentation()
 * build on those groups. The candidate map, pinned endpoint and presentation cache are only
 * touched inside @Synchronized methods.
 */
package media.obscured.android.data

import java.net.Inet4Address
import java.net.InetAddress
import java.security.MessageDigest

/** Reads and writes the registry's persisted evidence, one string value a key. */
interface ReceiverEvidenceStore {
    /**
     * The registry uses keys of the forms identity.<hash>, preference.<diagnostic id> and
     * outcome.<hash>.
     */
    fun read(key: String): String?
    fun write(key: String, value: String)
}

/** One provider's route to a receiver, with what that provider can do on it. */
data class ReceiverAssociation(
    val provider: ProviderDescriptor,
    val endpoint: CastingDevice,
    val capabilities: Map<Capability, Provenance>,
    val available: Boolean,
) {
    val stableIdentity: String get() = endpoint.nativeId.ifBlank { endpoint.id }
    val playback: Boolean get() = Capability.MEDIA_PLAYBACK in capabilities
    /** Server receivers are reached through the server; every other route needs a safe LAN address. */
    val permitted: Boolean get() = endpoint.secureReceiver != null || endpoint.receiverIp.matches(Regex("[0-9.]+")) &&
        (runCatching { InetAddress.getByName(endpoint.receiverIp) }.getOrNull() as? Inet4Address)?.let(::isSafeLocalReceiver) == true
}

/** The associations grouped as one physical receiver. */
data class LogicalReceiver(val diagnosticId: String, val associations: List<ReceiverAssociation>)

/**
 * Every association gets DISCOVERABLE. A selectable endpoint on a provider that is not
 * IDENTITY_ONLY also gets probed MEDIA_PLAYBACK, and seven assumed controls unless it is native,
 * plus two more for cast. For example, a selectable dial endpoint has one capability, a native one
 * two and a cast one eleven.
 */
fun CastingDevice.asAssociation(provider: ProviderDescriptor): ReceiverAssociation {
    val capabilities =
        mutableMapOf(
            Capability.DISCOVERABLE to Provenance.PROBED,
        )
    if (selectable && provider.interaction != ProviderInteraction.IDENTITY_ONLY) {
        capabilities[Capability.MEDIA_PLAYBACK] = Provenance.PROBED
        if (provider.id != "native") {
            listOf(
                Capability.DIRECT_URL_PLAYBACK,
                Capability.PLAY_PAUSE,
                Capability.SEEK,
                Capability.STOP,
                Capability.VOLUME,
                Capability.SESSION_STATUS,
                Capability.REQUIRES_PLAINTEXT_TRANSPORT,
            ).forEach {
                capabilities[it] = Provenance.ASSUMED
            }
        }
        if (provider.id == "cast") {
            capabilities[Capability.EVENT_DRIVEN_STATUS] = Provenance.ASSUMED
            capabilities[Capability.CONTAINER_CONSTRAINED] = Provenance.ASSUMED
        }
    }
    /**
     * Offline or unreachable endpoints are kept but marked unavailable, which keeps them out of
     * rank().
     */
    return ReceiverAssociation(
        provider,
        this,
        capabilities,
        state != CastDeviceState.LAST_SEEN_OFFLINE && state != CastDeviceState.TEMPORARILY_UNREACHABLE,
    )
}

/** Groups discovered receiver associations into logical devices and ranks their playback routes. */
class ReceiverRegistry(
  private val configuration: ProviderConfiguration,
  private val store: ReceiverEvidenceStore,
  private val salt: String,
  private val now: () -> Long = System::currentTimeMillis,
  private val event: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
  // Endpoint id set by pin(); presentation() shows it ahead of ranking while it stays usable.
  private var activeEndpoint: String? = null
  // Keyed by key(). Republishing replaces an entry in place, and nothing removes entries, so
  // unseen candidates remain as unavailable.
  private val candidates = linkedMapOf<String, ReceiverAssociation>()
  @Synchronized
  fun pin(endpointId: String) { activeEndpoint = endpointId }
  @Synchronized
  fun unpin(endpointId: String) { if (activeEndpoint == endpointId) activeEndpoint = null }
  // For example cast:abc; the same receiver seen by two providers gets two keys.
  private fun key(a: ReceiverAssociation) = "${a.provider.id}:${a.stableIdentity}"
  // Salted SHA-256 cut to 12 bytes, so 24 hex characters, used in store keys, diagnostic ids and
  // events instead of the raw key.
  private fun safe(value: String) = MessageDigest.getInstance("SHA-256")
    .digest("$salt:$value".toByteArray()).take(12).joinToString("") { "%02x".format(it) }
  @Synchronized
  fun publish(a: ReceiverAssociation) {
    if (!configuration.enabled(a.provider.id)) return
    candidates[key(a)] = a
    event("CandidateAdded", mapOf("provider" to a.provider.id, "diagnosticId" to safe(key(a))))
  }
  @Synchronized
  fun beginScan() {
    // Candidates republished during the scan become available again; the rest stay listed but
    // cannot be ranked.
    candidates.replaceAll { _, a -> a.copy(available = false) }
  }
  @Synchronized
  fun setProviderUnavailable(id: String) = candidates.replaceAll { _, a ->
    if (a.provider.id == id) a.copy(available = false) else a
  }
  @Synchronized
  fun devices(): List<LogicalReceiver> {
    val groups = mutableListOf<MutableList<ReceiverAssociation>>()
    // An association joins every group sharing its stored identity (without conflicting live addresses)
    // or its current live address; joined groups are merged.
    candidates.values.sortedBy(::key).forEach { candidate ->
      val matching = groups.filter { group -> group.any { other ->
        if (key(candidate) == key(other)) return@any true
        val stored = store.read("identity.${safe(key(candidate))}")
        (stored != null && stored == store.read("identity.${safe(key(other))}") &&
          (!candidate.available || !other.available || candidate.endpoint.receiverIp.isBlank() ||
            other.endpoint.receiverIp.isBlank() || candidate.endpoint.receiverIp == other.endpoint.receiverIp)) ||
          (candidate.available && other.available && candidate.endpoint.receiverIp.isNotBlank() && other.endpoint.receiverIp.isNotBlank() &&
            candidate.endpoint.receiverIp == other.endpoint.receiverIp)
      } }
      // A candidate matching several groups merges them into the first match; sorting by key makes
      // grouping independent of publish order.
      if (matching.isEmpty()) groups += mutableListOf(candidate) else { matching.drop(1).forEach { matching.first().addAll(it); groups.remove(it) }; matching.first().add(candidate) }
    }
    return groups.map { group ->
      val storedIdentities = group.mapNotNull { store.read("identity.${safe(key(it))}") }.distinct().sorted()
      // This is the smallest stored identity, or else the digest of the smallest key; min() works
      // because no group is empty.
      val id = storedIdentities.firstOrNull() ?: safe(group.map(::key).min())
      val storedPreference = store.read("preference.$id")
      // If the chosen id has no preference, the first non-blank one under another stored identity
      // is copied, so merging keeps a user's choice.
      if (storedPreference.isNullOrBlank()) {
        storedIdentities.firstNotNullOfOrNull { store.read("preference.$it")?.takeIf { p -> p.isNotBlank() } }?.let { store.write("preference.$id", it) }
      }
      // Binding every member to the id lets later calls regroup them even after their addresses
      // change.
      group.forEach { store.write("identity.${safe(key(it))}", id) }
      if (group.size > 1) event("DeviceMerged", mapOf("diagnosticId" to id, "associationCount" to group.size, "signal" to "current_address_or_stable_provider_identity"))
      LogicalReceiver(id, group.toList())
    }.sortedBy { it.diagnosticId }
  }
  // A null provider writes an empty string, which devices() treats as no preference.
  fun preference(device: LogicalReceiver, providerId: String?) = store.write("preference.${device.diagnosticId}", providerId.orEmpty())
  fun recordOutcome(a: ReceiverAssociation, success: Boolean) {
    store.write("outcome.${safe(key(a))}", "${if (success) "success" else "failure"}:${now()}")
    event("OutcomeRecorded", mapOf("provider" to a.provider.id, "diagnosticId" to safe(key(a)), "success" to success))
  }
  // A stored success scores the PROVEN ordinal, and a failure under 300000 ms old scores -1.
  // Anything else scores the MEDIA_PLAYBACK provenance ordinal, or 0. For example, a failure
  // 120000 ms ago gives -1, while one 400000 ms ago, or one with a future or unreadable timestamp,
  // falls through.
  private fun confidence(a: ReceiverAssociation) = store.read("outcome.${safe(key(a))}").orEmpty().split(':').let { parts ->
    when {
      parts.firstOrNull() == "success" -> Provenance.PROVEN.ordinal
      parts.firstOrNull() == "failure" && now() - (parts.lastOrNull()?.toLongOrNull() ?: 0) in 0..300_000 -> -1
      else -> a.capabilities[Capability.MEDIA_PLAYBACK]?.ordinal ?: 0
    }
  }
  fun rank(device: LogicalReceiver, compatible: (ReceiverAssociation) -> Boolean = { true }, activeProvider: String? = null): List<ReceiverAssociation> {
    val eligible = device.associations.filter {
      configuration.enabled(it.provider.id) && it.available && it.permitted && it.playback && compatible(it)
    }
    val preferred = store.read("preference.${device.diagnosticId}")
    return eligible.sortedWith(compareByDescending<ReceiverAssociation> { it.provider.id == activeProvider }
      .thenByDescending { it.provider.id == preferred }
      .thenByDescending(::confidence).thenBy { it.provider.baseRank }.thenBy { key(it) }
    ).also { ranked ->      event("TransportRanked", mapOf("diagnosticId" to device.diagnosticId, "candidateCount" to ranked.size, "provider" to ranked.firstOrNull()?.provider?.id))
    }
  }
  // Last projection per device, so a presentation event is emitted only when it changes.
  private val lastPresentation = linkedMapOf<String, String>()
  // The route is the pinned endpoint if usable, else the best compatible route, else the best
  // route of any kind. first() below cannot fail because devices without an enabled association
  // are filtered out.
  @Synchronized
  fun presentation(compatible: (ReceiverAssociation) -> Boolean = { true }) = devices()
    .filter { device -> device.associations.any { configuration.enabled(it.provider.id) } }
    .map { device ->
      val active = device.associations.firstOrNull { it.endpoint.id == activeEndpoint && it.available && it.permitted && it.playback && configuration.enabled(it.provider.id) }
      val ranked = active ?: rank(device, compatible).firstOrNull() ?: rank(device).firstOrNull()
      val representative = device.associations.filter { configuration.enabled(it.provider.id) }.sortedWith(
        compareByDescending<ReceiverAssociation> { it.endpoint.protocol == CastProtocol.UPNP_MEDIA_RENDERER }
          .thenByDescending { it.available }
          .thenByDescending { it.endpoint.state == CastDeviceState.VERIFYING }
          .thenBy(::key)
      ).first()
      // With no route, a selectable representative is shown stale if it is unavailable, or else as
      // FOUND_NOT_SUPPORTED with renderer and secure receiver cleared. A representative that is
      // not selectable is shown unchanged.
      val projected = ranked?.endpoint ?: if (!representative.available && representative.endpoint.selectable) {
        representative.endpoint.stale()
      } else representative.endpoint.takeIf { it.selectable }?.copy(
        state = CastDeviceState.FOUND_NOT_SUPPORTED, reason = "No permitted playback route is available",
        renderer = null, secureReceiver = null,
      ) ?: representative.endpoint
      projected.copy(
        logicalId = device.diagnosticId,
      ).also { shown ->
        val projection = "${shown.state}:${(ranked ?: representative).provider.id}:${shown.selectable}"
        // put returns the previous projection, so an event fires only on change.
        if (lastPresentation.put(device.diagnosticId, projection) != projection) {
          event("ReceiverPresentation", mapOf("diagnosticId" to device.diagnosticId, "state" to shown.state.name, "provider" to (ranked ?: representative).provider.id, "selectable" to shown.selectable))
        }
        // Past 256 entries, the earliest inserted id is evicted; overwriting a key does not move
        // it.
        if (lastPresentation.size > 256) lastPresentation.remove(lastPresentation.keys.first())
      }
    }
  @Synchronized fun association(endpointId: String) = candidates.values.firstOrNull { it.endpoint.id == endpointId }
  /** Distinct provider ids of the ranked routes of the device that contains the endpoint. */
  @Synchronized fun providerChoices(endpointId: String) = devices().firstOrNull { it.associations.any { a -> a.endpoint.id == endpointId } }?.let(::rank)?.map { it.provider.id }?.distinct().orEmpty()
  @Synchronized fun prefer(endpointId: String, provider: String) {
    // Ignored for unknown endpoints and for providers absent from the device's current ranked
    // routes.
    val device = devices().firstOrNull { it.associations.any { a -> a.endpoint.id == endpointId } } ?: return
    if (provider in providerChoices(endpointId)) preference(device, provider)
  }
}
