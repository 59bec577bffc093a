/*
 * Keeps a four-digit PIN fallback that restores a server session while the app is locked. enable
 * enrols a PBKDF2 verifier with the server and keeps the returned credential and a random pepper
 * only in sealed form. lock starts an operation id. unlock fetches a challenge, answers it with an
 * HMAC keyed by the PIN-derived value, hands the session to accept, then acknowledges to receive a
 * replacement credential. Every suspended call compares generation before and after, so a clear()
 * in between makes the late result fail or be dropped.
 */
package media.obscured.android.data

import android.os.SystemClock
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Dependencies are plain functions so the flow can run without a server or keystore; now defaults
 * to elapsed realtime, which counts milliseconds since boot and ignores wall-clock changes.
 */
class PinRecovery(
    private val exchange: suspend (PinRecoveryRequest, Boolean) -> PinRecoveryResponse,
    private val seal: (ByteArray) -> ByteArray,
    private val open: (ByteArray) -> ByteArray,
    private val currentDevice: () -> String,
    private val currentScope: () -> LibraryScope,
    private val accept: (SessionCreated, String, LibraryScope) -> Unit,
    private val now: () -> Long = SystemClock::elapsedRealtime,
) {
    constructor(api: AuthenticatedServerApi, store: QuickResumeStore) : this(
        exchange = api::pinRecovery,
        seal = store::sealRecovery,
        open = store::openRecovery,
        currentDevice = api::pinRecoveryDevice,
        currentScope = api::pinRecoveryScope,
        accept = api::acceptPinRecovery,
    )

    /**
     * Enabled once enrolment stored an id; locked while an operation id is pending.
     */
    val enabled: Boolean get() = recoveryId.isNotEmpty()
    val locked: Boolean get() = operation.isNotEmpty()
    /**
     * True only between a successful recover exchange and a completed acknowledgement.
     */
    val awaitingAcknowledgement: Boolean get() = recovered
    private var recoveryId = ""
    private var sealedCredential = ByteArray(0)
    private var sealedPepper = ByteArray(0)
    private var anchor = ""
    private var anchorAt = 0L
    private var operation = ""
    private var lockAt = 0L
    private var recovered = false
    private var device = ""
    private var scope: LibraryScope? = null

    // Bumped by clear() so that in-flight exchanges can detect they were cancelled.
    private var generation = 0

    suspend fun enable(pin: String) {
        // Only four ASCII digits pass: "0421" is accepted, while "421" and "04215" are rejected.
        require(pin.matches(Regex("[0-9]{4}"))) { "Enter exactly four digits." }
        val current = generation
        val pepper = ByteArray(32).also(SecureRandom()::nextBytes)
        val credential = derive(pin, pepper)
        try {
            val created = exchange(
                PinRecoveryRequest(action = "enrol", verifier = credential.hex()),
                true,
            )
            // A clear() during the enrolment call throws here, so nothing from that response is
            // stored.
            check(current == generation) { "Recovery setup cancelled." }
            recoveryId = created.id
            sealedCredential = seal(created.credential.encodeToByteArray())
            sealedPepper = seal(pepper)
            anchor = created.anchor
            anchorAt = now()
            device = currentDevice()
            scope = currentScope()
        } finally {
            // Runs on success and failure alike, so the raw pepper and derived bytes survive only
            // in sealed form.
            pepper.fill(0)
            credential.fill(0)
        }
    }

    suspend fun refreshAnchor() {
        if (!enabled || locked) return
        val current = generation
        val response = exchange(proof("anchor"), true)
        // Drops the response if state was cleared or locked meanwhile, so anchorAt cannot move
        // past lockAt.
        if (current != generation || locked) return
        anchor = response.anchor
        anchorAt = now()
    }

    fun lock() {
        if (!enabled || locked) return
        // 32 random bytes become a 64-character hex operation id; a new lock also resets
        // recovered.
        operation = ByteArray(32).also(SecureRandom()::nextBytes).hex()
        lockAt = now()
        recovered = false
    }

    suspend fun registerLock() {
        // Does nothing unless enrolled and locked.
        if (enabled && locked) exchange(proof("lock"), false)
    }

    suspend fun unlock(pin: String) {
        check(enabled && locked) { "Full login is required." }
        val current = generation
        val fresh = anchorAt
        // The anchor must have been refreshed shortly before locking and must not be older than an hour.
        if (lockAt - fresh > 60_000L || now() - fresh >= 3_600_000L) {
            throw ApiException(401, "pin_recovery_expired", "PIN recovery expired. Sign in again.")
        }
        // After an earlier call whose acknowledgement failed, recovered is still true, so accept
        // is not called a second time.
        if (!recovered) {
            val challenge = exchange(proof("lock"), false)
            check(current == generation) { "Recovery cancelled." }
            val pepper = open(sealedPepper)
            val credential = derive(pin, pepper)
            // Answer the server challenge with an HMAC keyed by the PIN-derived credential.
            val response = try {
                Mac.getInstance("HmacSHA256").apply {
                    init(SecretKeySpec(credential, "HmacSHA256"))
                }.doFinal(
                    "POC24O|$recoveryId|$operation|${challenge.challenge}"
                        .encodeToByteArray(),
                ).hex()
            } finally {
                pepper.fill(0)
                credential.fill(0)
            }
            val session = exchange(proof("recover").copy(response = response), false)
            check(current == generation) { "Recovery cancelled." }
            // Throws if the server returned no session or no scope was captured at enrolment.
            accept(requireNotNull(session.session), device, requireNotNull(scope))
            recovered = true
        }
        val rotated = exchange(proof("ack"), true)
        check(current == generation) { "Recovery cancelled." }
        // Wipes the old sealed bytes before the reference is replaced.
        sealedCredential.fill(0)
        sealedCredential = seal(rotated.credential.encodeToByteArray())
        anchor = rotated.anchor
        anchorAt = now()
        operation = ""
        recovered = false
    }

    suspend fun disable() {
        // The proof is built first because clear() wipes the id and credential it needs; local
        // state is gone even if the later exchange throws.
        val request = if (enabled) proof("disable") else null
        clear()
        request?.let { exchange(it, false) }
    }

    fun clear() {
        // anchor, device, scope and recovered are left as they are.
        generation += 1
        recoveryId = ""
        operation = ""
        sealedPepper.fill(0)
        sealedCredential.fill(0)
        sealedPepper = ByteArray(0)
        sealedCredential = ByteArray(0)
    }

    private fun proof(action: String): PinRecoveryRequest {
        val opened = open(sealedCredential)
        try {
            // The credential is sent as a String decoded from the opened bytes; only the byte copy
            // is zeroed.
            return PinRecoveryRequest(action, recoveryId, opened.decodeToString(), anchor = anchor, operation = operation)
        } finally {
            opened.fill(0)
        }
    }

    private fun derive(pin: String, pepper: ByteArray): ByteArray {
        val password = pin.toCharArray()
        // PBKDF2-HMAC-SHA256 with the pepper as salt, 120,000 iterations and a 256-bit (32-byte)
        // output.
        val spec = PBEKeySpec(password, pepper, 120_000, 256)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
            password.fill('\u0000')
        }
    }

    /**
     * Each byte becomes two lowercase hex digits, so 15 gives "0f" and -1 gives "ff".
     */
    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }
}
