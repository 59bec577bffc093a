// Stand-in for a UPnP/DLNA TV renderer, written from the client's calls (AvTransportClient):
// the AVTransport state machine, its position clock and the stream fetch on Play.
package media.obscured.stubs.renderer

import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URI
import kotlin.concurrent.thread

/** A SOAP action refused with a UPnP error code, sent back as a UPnP fault. */
class UpnpFault(val code: Int, message: String) : Exception(message)

/**
 * One AVTransport instance (InstanceID 0). The position advances only while PLAYING and is
 * evaluated when asked; at the duration the transport goes to STOPPED and keeps the position
 * there. Play fetches the stream in the background: a non-2xx status or a failed read stops the
 * transport and resets the position.
 */
class RendererTransport(private val defaultDurationMs: Long) {
    var state = "NO_MEDIA_PRESENT"
        private set
    var uri = ""
        private set
    var metadata = ""
        private set
    var durationMs = 0L
        private set
    private var positionMs = 0L
    private var playingSince = 0L
    // Bumped by every change that makes a running fetch irrelevant.
    private var generation = 0

    @Synchronized
    fun setUri(newUri: String, newMetadata: String) {
        if (newUri.isBlank()) throw UpnpFault(402, "Invalid Args")
        uri = newUri
        metadata = newMetadata
        durationMs = DURATION.find(newMetadata)?.groupValues?.get(1)?.let(::parseTime)
            ?.takeIf { it > 0 } ?: defaultDurationMs
        halt(0)
    }

    @Synchronized
    fun play() {
        tick()
        when (state) {
            "PLAYING", "TRANSITIONING" -> return
            "STOPPED", "PAUSED_PLAYBACK" -> Unit
            else -> throw transition()
        }
        if (positionMs >= durationMs) positionMs = 0
        state = "TRANSITIONING"
        fetch(uri, ++generation)
    }

    @Synchronized
    fun pause() {
        tick()
        when (state) {
            "PLAYING" -> {
                positionMs = position()
                state = "PAUSED_PLAYBACK"
            }
            "PAUSED_PLAYBACK" -> Unit
            else -> throw transition()
        }
    }

    @Synchronized
    fun stop() {
        if (state == "NO_MEDIA_PRESENT") throw transition()
        halt(0)
    }

    @Synchronized
    fun seek(unit: String, target: String) {
        tick()
        if (state == "NO_MEDIA_PRESENT" || state == "TRANSITIONING") throw transition()
        if (unit != "REL_TIME") throw UpnpFault(710, "Seek mode not supported")
        val ms = parseTime(target)
        if (ms < 0) throw UpnpFault(711, "Illegal seek target")
        positionMs = ms.coerceAtMost(durationMs)
        playingSince = System.currentTimeMillis()
    }

    /** Current state, after applying a natural end. */
    @Synchronized
    fun currentState(): String {
        tick()
        return state
    }

    @Synchronized
    fun currentPosition(): Long {
        tick()
        return position()
    }

    private fun position(): Long =
        if (state == "PLAYING") {
            (positionMs + System.currentTimeMillis() - playingSince).coerceAtMost(durationMs)
        } else {
            positionMs
        }

    private fun tick() {
        if (state == "PLAYING" && position() >= durationMs) halt(durationMs)
    }

    private fun halt(at: Long) {
        generation++
        state = "STOPPED"
        positionMs = at
    }

    private fun transition() = UpnpFault(701, "Transition not available")

    private fun fetch(url: String, mine: Int) = thread(isDaemon = true, name = "renderer-fetch") {
        val fetched = try {
            val connection = URI(url).toURL().openConnection(Proxy.NO_PROXY) as HttpURLConnection
            connection.connectTimeout = 5_000
            connection.readTimeout = 15_000
            connection.setRequestProperty("Range", "bytes=0-")
            if (connection.responseCode in 200..299) {
                synchronized(this) {
                    if (generation == mine) {
                        state = "PLAYING"
                        playingSince = System.currentTimeMillis()
                    }
                }
                connection.inputStream.use { it.copyTo(OutputStream.nullOutputStream()) }
                true
            } else {
                connection.disconnect()
                false
            }
        } catch (error: IOException) {
            false
        } catch (error: IllegalArgumentException) {
            false
        }
        if (!fetched) synchronized(this) { if (generation == mine) halt(0) }
    }

    companion object {
        private val DURATION = Regex("<res\\b[^>]*\\sduration=[\"']([^\"']*)[\"']")
        private val TIME = Regex("(\\d+):(\\d{1,2}):(\\d{1,2})(?:\\.(\\d{1,3}))?")

        /** H+:MM:SS[.fff] to milliseconds, -1 when it does not parse. */
        fun parseTime(value: String): Long {
            val (h, m, s, f) = TIME.matchEntire(value.trim())?.destructured ?: return -1
            return ((h.toLong() * 60 + m.toLong()) * 60 + s.toLong()) * 1000 + f.padEnd(3, '0').toLong()
        }

        /** Milliseconds to H:MM:SS. */
        fun formatTime(ms: Long): String {
            val seconds = ms / 1000
            return "%d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
        }
    }
}
