// Part of the stand-in for the Obscured media server, written from the Android client's calls
// alone: password login, headset pairing and trusted reconnect, sessions, and PIN recovery.
package media.obscured.stubs.server

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import java.security.MessageDigest
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

class Session(
    val token: String, val deviceId: String, val deviceName: String, val clientType: String,
    val capabilities: JsonElement, var expiresAt: Long,
)

class Pairing(
    val id: String, val userCode: String, val deviceId: String, val deviceName: String,
    val capabilities: JsonElement, val expiresAt: Long, var decision: Boolean? = null,
)

class PinRecord(
    val id: String, val verifier: ByteArray, var credential: String, var anchor: String, var anchorAt: Long,
    val session: Session, var operation: String = "", var challenge: String = "", var challengeAt: Long = 0,
    var attempts: Int = 0, var recovered: Boolean = false,
)

/** Sign-in state. All calls run under the server's lock. */
class StandInAuth(private val password: String, private val sessionSeconds: Long, private val log: (String) -> Unit) {
    val sessions = mutableMapOf<String, Session>()
    private val trusted = mutableMapOf<String, String>()
    private val pairings = mutableMapOf<String, Pairing>()
    private val pins = mutableMapOf<String, PinRecord>()
    private val hex64 = Regex("[0-9a-f]{64}")

    private fun now() = System.currentTimeMillis()

    /** The live session of a `Authorization: Bearer` header; each use extends it by the session length. */
    fun session(req: Req): Session {
        val token = req.header("Authorization")?.removePrefix("Bearer ")?.trim()
        val session = sessions[token]?.takeIf { it.expiresAt > now() }
            ?: throw Fail(401, "session_expired", "Sign in again.")
        session.expiresAt = now() + sessionSeconds * 1000
        return session
    }

    private fun open(deviceId: String, deviceName: String, clientType: String, caps: JsonElement): Session {
        val session = Session(randomHex(32), deviceId, deviceName, clientType, caps, now() + sessionSeconds * 1000)
        sessions[session.token] = session
        return session
    }

    private fun created(session: Session) = mapOf(
        "accessToken" to session.token, "trustCredential" to trusted[session.deviceId].takeIf { session.clientType == "headset" },
        "expiresInSeconds" to sessionSeconds, "libraryScope" to "PRIVATE",
        "deviceId" to session.deviceId, "deviceName" to session.deviceName,
    )

    private fun device(req: Req): Pair<String, String> {
        val id = req.need("deviceId").takeIf { it.isNotBlank() } ?: throw Fail(400, "invalid_request", "deviceId is required.")
        return id to (req.str("deviceName") ?: "")
    }

    private fun capabilities(req: Req, clientType: String): JsonElement {
        val caps = req.body["decodeCapabilities"] ?: JsonNull
        if (clientType != "desktop" && caps !is JsonObject) throw Fail(400, "invalid_request", "decodeCapabilities are required.")
        return caps
    }

    fun login(req: Req): Reply {
        val (deviceId, deviceName) = device(req)
        val clientType = req.str("clientType") ?: "desktop"
        if (clientType !in setOf("desktop", "tv", "headset")) throw Fail(400, "invalid_request", "Unknown clientType.")
        val caps = capabilities(req, clientType)
        if (!MessageDigest.isEqual(req.need("password").encodeToByteArray(), password.encodeToByteArray())) {
            throw Fail(401, "invalid_credentials", "Wrong password.")
        }
        if (clientType == "headset") trusted.getOrPut(deviceId) { randomHex(32) }
        return jsonReply(created(open(deviceId, deviceName, clientType, caps)))
    }

    fun startPairing(req: Req): Reply {
        val (deviceId, deviceName) = device(req)
        val pairing = Pairing(randomHex(16), (100000..999999).random().toString(), deviceId, deviceName,
            capabilities(req, "headset"), now() + 600_000)
        pairings[pairing.id] = pairing
        log("pairing ${pairing.userCode} for \"$deviceName\" is pending: type 'approve ${pairing.userCode}' or 'deny ${pairing.userCode}'")
        return jsonReply(mapOf("pairingId" to pairing.id, "userCode" to pairing.userCode, "intervalSeconds" to 2, "expiresInSeconds" to 600))
    }

    fun pollPairing(req: Req): Reply {
        val pairing = pairings[req.need("pairingId")]?.takeIf { it.deviceId == req.need("deviceId") }
            ?: throw Fail(404, "not_found", "No such pairing.")
        if (pairing.expiresAt <= now()) throw Fail(410, "pairing_expired", "The pairing expired.")
        return when (pairing.decision) {
            null -> jsonReply(mapOf("intervalSeconds" to 2), 202)
            false -> throw Fail(403, "pairing_denied", "The pairing was denied.")
            true -> {
                pairings.remove(pairing.id)
                trusted[pairing.deviceId] = randomHex(32)
                jsonReply(created(open(pairing.deviceId, pairing.deviceName, "headset", pairing.capabilities)))
            }
        }
    }

    /** Approves or denies a pending pairing by its user code or pairing id; false when there is none. */
    fun decide(code: String, approve: Boolean): Boolean {
        val pairing = pairings.values.firstOrNull { (it.userCode == code || it.id == code) && it.decision == null && it.expiresAt > now() }
            ?: return false
        pairing.decision = approve
        log("pairing ${pairing.userCode} ${if (approve) "approved" else "denied"}")
        return true
    }

    fun refresh(req: Req): Reply {
        val (deviceId, deviceName) = device(req)
        val known = trusted[deviceId]
        if (known == null || !MessageDigest.isEqual(known.encodeToByteArray(), req.need("trustCredential").encodeToByteArray())) {
            throw Fail(401, "device_not_trusted", "This device is not trusted; pair it again.")
        }
        return jsonReply(created(open(deviceId, deviceName, "headset", capabilities(req, "headset"))))
    }

    fun validate(session: Session) = jsonReply(mapOf(
        "deviceId" to session.deviceId, "deviceName" to session.deviceName, "connected" to true,
        "trusted" to (trusted[session.deviceId] != null), "csrfToken" to "", "libraryScope" to "PRIVATE",
    ))

    fun logout(session: Session): Reply {
        sessions.remove(session.token)
        return okReply
    }

    /** PIN recovery: enrol, anchor, lock, recover, ack and disable, checked as PinRecovery.kt builds them. */
    fun pinRecovery(req: Req): Reply {
        val action = req.need("action")
        if (action == "enrol") {
            val session = session(req)
            val verifier = req.need("verifier").takeIf { hex64.matches(it) } ?: throw Fail(400, "invalid_request", "verifier must be 64 hex.")
            pins.values.removeIf { it.session.deviceId == session.deviceId }
            val record = PinRecord(randomHex(16), verifier.chunked(2).map { it.toInt(16).toByte() }.toByteArray(),
                randomHex(32), randomHex(32), now(), session)
            pins[record.id] = record
            return jsonReply(mapOf("id" to record.id, "credential" to record.credential, "anchor" to record.anchor))
        }
        val record = pins[req.str("id")]?.takeIf { MessageDigest.isEqual(it.credential.encodeToByteArray(), req.need("credential").encodeToByteArray()) }
            ?: throw Fail(401, "pin_recovery_expired", "PIN recovery is not enabled for this device.")
        if (action == "disable") {
            pins.remove(record.id)
            return okReply
        }
        if (req.str("anchor") != record.anchor) throw Fail(401, "pin_recovery_expired", "The recovery anchor is stale.")
        val operation = req.str("operation").orEmpty()
        when (action) {
            "anchor" -> {
                session(req).also { if (it.deviceId != record.session.deviceId) throw Fail(403, "forbidden", "Another device's recovery.") }
                record.anchor = randomHex(32)
                record.anchorAt = now()
                return jsonReply(mapOf("anchor" to record.anchor))
            }
            "lock" -> {
                if (now() - record.anchorAt >= 3_600_000) throw Fail(401, "pin_recovery_expired", "The recovery anchor expired.")
                if (!hex64.matches(operation)) throw Fail(400, "invalid_request", "operation must be 64 hex.")
                record.operation = operation
                record.challenge = randomHex(32)
                record.challengeAt = now()
                return jsonReply(mapOf("id" to record.id, "challenge" to record.challenge, "remainingMs" to 120_000))
            }
            "recover" -> {
                if (operation.isEmpty() || operation != record.operation || record.challenge.isEmpty() ||
                    now() - record.challengeAt > 120_000 || now() - record.anchorAt >= 3_600_000
                ) throw Fail(401, "pin_recovery_expired", "The recovery challenge expired.")
                val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(record.verifier, "HmacSHA256")) }
                    .doFinal("POC24O|${record.id}|$operation|${record.challenge}".encodeToByteArray()).hex()
                record.challenge = ""
                if (!MessageDigest.isEqual(mac.encodeToByteArray(), req.str("response").orEmpty().encodeToByteArray())) {
                    if (++record.attempts >= 5) {
                        pins.remove(record.id)
                        throw Fail(423, "pin_attempt_limit", "Five incorrect PIN attempts.")
                    }
                    throw Fail(403, "pin_rejected", "PIN not accepted.")
                }
                record.recovered = true
                val old = record.session
                return jsonReply(mapOf("id" to record.id, "session" to created(open(old.deviceId, old.deviceName, old.clientType, old.capabilities))))
            }
            "ack" -> {
                val session = session(req)
                if (!record.recovered || operation != record.operation || session.deviceId != record.session.deviceId) {
                    throw Fail(401, "pin_recovery_expired", "Nothing to acknowledge.")
                }
                record.credential = randomHex(32)
                record.anchor = randomHex(32)
                record.anchorAt = now()
                record.operation = ""
                record.attempts = 0
                record.recovered = false
                return jsonReply(mapOf("id" to record.id, "credential" to record.credential, "anchor" to record.anchor))
            }
        }
        throw Fail(400, "invalid_request", "Unknown action.")
    }
}
