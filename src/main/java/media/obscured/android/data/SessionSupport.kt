package media.obscured.android.data

import java.util.concurrent.atomic.AtomicInteger
import media.obscured.android.BuildConfig

/**
 * How long the server keeps the session: each authenticated success restarts the window the
 * server granted, so the lease says whether a request can still expect to be accepted.
 */
class SessionActivityLease {
    private var windowMs = 0L
    private var expiresAtMs = 0L

    @Synchronized
    fun establish(nowMs: Long, expiresInSeconds: Long) {
        windowMs = expiresInSeconds * 1_000L
        expiresAtMs = nowMs + windowMs
    }

    @Synchronized
    fun recordAuthenticatedActivity(nowMs: Long) {
        if (windowMs > 0) expiresAtMs = nowMs + windowMs
    }

    @Synchronized
    fun canUse(nowMs: Long): Boolean = windowMs > 0 && nowMs < expiresAtMs

    @Synchronized
    fun remainingMs(nowMs: Long): Long = if (windowMs > 0) (expiresAtMs - nowMs).coerceAtLeast(0) else 0

    @Synchronized
    fun clear() {
        windowMs = 0
        expiresAtMs = 0
    }
}

/** Arms diagnostics for the next few protected requests after a cast starts. */
class PostCastRequestGate {
    private val remaining = AtomicInteger()

    fun mark(count: Int) = remaining.set(count)

    fun consume(): Boolean = remaining.getAndUpdate { if (it > 0) it - 1 else 0 } > 0

    fun clear() = remaining.set(0)
}

/** A session check: an expired session (already cleared by the call) reads as invalid; other failures propagate. */
suspend inline fun validateServerSession(block: suspend () -> Boolean): Boolean =
    try {
        block()
    } catch (error: AuthenticationExpiredException) {
        false
    }

/** The parts of a created session the client keeps, after its contract is checked. */
data class NativeSession(val accessToken: String, val expiresInSeconds: Long, val libraryScope: LibraryScope)

private val hex64 = Regex("^[0-9a-f]{64}$")

fun validateNativeSession(session: SessionCreated, expectedDeviceId: String): NativeSession {
    val token = session.accessToken
    if (token == null || !hex64.matches(token)) throw AuthenticationProtocolException("accessToken")
    if (session.deviceId != expectedDeviceId) throw AuthenticationProtocolException("deviceId")
    if (session.expiresInSeconds <= 0) throw AuthenticationProtocolException("expiresInSeconds")
    return NativeSession(token, session.expiresInSeconds, session.libraryScope)
}

fun prepareLoginRequest(password: String, deviceId: String, deviceName: String) =
    LoginRequest(password, deviceId, deviceName, BuildConfig.PLATFORM_CLIENT_TYPE)
