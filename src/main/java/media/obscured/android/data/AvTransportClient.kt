/*
 * Sends UPnP AVTransport and RenderingControl SOAP actions to a network renderer over HTTP,
 * returning raw response text or values parsed from it. Every public call goes through action or
 * soap, which move to the IO dispatcher and run one blocking exchange in soapRequest. When a LAN
 * inspector is supplied, the target must be a dotted IPv4 literal that the current LAN handle
 * permits before anything is sent. A mutex shared by loadMedia and stop keeps their multi-step
 * sequences from interleaving; the other calls do not take it.
 */
package media.obscured.android.data

import java.net.Inet4Address
import java.net.InetAddress
import java.net.Proxy
import java.net.URI
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class AvTransportClient(
    private val diagnostics: DiagnosticsStore,
    private val lanInspector: LanEnvironmentInspector? = null,
) {
    // Serialises load and stop sequences so they never interleave on the renderer.
    private val loads = Mutex()

    /**
     * No cache, no redirects and no proxy, so each request goes straight to the renderer's own
     * URL. The 7-second call timeout bounds the whole exchange, not only the connect, read or
     * write phase.
     */
    private val http = OkHttpClient.Builder()
        .cache(null)
        .followRedirects(false)
        .followSslRedirects(false)
        .proxy(Proxy.NO_PROXY)
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .writeTimeout(5, TimeUnit.SECONDS)
        .callTimeout(7, TimeUnit.SECONDS)
        .build()

    /**
     * Sends Stop, waits 250 ms, then sends SetAVTransportURI and Play, and returns the Play
     * response body. Only a state fault from Stop is tolerated; any other failure propagates and
     * releases the mutex without loading.
     */
    suspend fun loadMedia(renderer: UpnpRenderer, cast: BasicCastCreated): String =
        loads.withLock {
            // Stop the current session before preparing the new one; a renderer with nothing
            // to stop may answer with a state fault, which is recorded and ignored.
            try {
                action(renderer, "Stop", "<InstanceID>0</InstanceID>")
            } catch (error: RendererStateFault) {
                diagnostics.record(
                    "Casting",
                    "PreloadStopStateFault",
                    mapOf("outcome" to "continuing"),
                )
            }
            delay(250)
            // Checks for cancellation between steps, so a cancelled load does not go on to send
            // SetAVTransportURI or Play.
            coroutineContext.ensureActive()
            setMedia(renderer, cast)
            coroutineContext.ensureActive()
            play(renderer)
        }

    /**
     * The DIDL-Lite document is escaped as a whole, so its markup travels as text inside
     * CurrentURIMetaData rather than as child elements.
     */
    suspend fun setMedia(renderer: UpnpRenderer, cast: BasicCastCreated) {
        action(
            renderer,
            "SetAVTransportURI",
            "<InstanceID>0</InstanceID>" +
                "<CurrentURI>${xmlEscape(cast.streamUrl)}</CurrentURI>" +
                "<CurrentURIMetaData>${xmlEscape(buildDidlLite(cast))}</CurrentURIMetaData>",
        )
    }

    suspend fun play(renderer: UpnpRenderer) =
        action(renderer, "Play", "<InstanceID>0</InstanceID><Speed>1</Speed>")

    suspend fun pause(renderer: UpnpRenderer) =
        action(renderer, "Pause", "<InstanceID>0</InstanceID>")

    /**
     * Holds the mutex through both the Stop action and the stopped-reason query, so a concurrent
     * load cannot slip in between them.
     */
    suspend fun stop(renderer: UpnpRenderer) = loads.withLock {
        action(renderer, "Stop", "<InstanceID>0</InstanceID>")
        stoppedReason(renderer)
    }

    /**
     * Returns "unavailable" when the renderer lacks the extension or the query fails. Cancellation
     * is rethrown in both try blocks so it is not turned into a result.
     */
    private suspend fun stoppedReason(renderer: UpnpRenderer): String {
        if (!renderer.supportsStoppedReason) return "unavailable"
        val response = try {
            action(renderer, "X_GetStoppedReason", "<InstanceID>0</InstanceID>")
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            diagnostics.record("Casting", "StoppedReason", mapOf("outcome" to "unavailable"))
            return "unavailable"
        }
        return try {
            val value = when {
                // Matching is by substring, and STOPPED_FINISHED is checked first, so a response
                // containing both markers yields "finished".
                response.contains("STOPPED_FINISHED") -> "finished"
                response.contains("STOPPED_CP") -> "control_point"
                else -> "other"
            }
            diagnostics.record("Casting", "StoppedReason", mapOf("outcome" to value))
            value
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            diagnostics.record("Casting", "StoppedReason", mapOf("outcome" to "unavailable"))
            "unavailable"
        }
    }

    suspend fun seek(renderer: UpnpRenderer, positionMs: Long) = action(
        renderer,
        "Seek",
        "<InstanceID>0</InstanceID><Unit>REL_TIME</Unit><Target>${formatUpnpTime(positionMs)}</Target>",
    )

    suspend fun transportState(renderer: UpnpRenderer): String = transportStatus(renderer).state

    suspend fun transportStatus(renderer: UpnpRenderer): CastTransportStatus {
        val response = action(renderer, "GetTransportInfo", "<InstanceID>0</InstanceID>")
        val state = elementText(response, "CurrentTransportState").ifBlank { "UNKNOWN" }
        // A blank or unlisted state, for example "PAUSED_RECORDING", becomes "UNKNOWN".
        val normalized = if (state in setOf("PLAYING", "STOPPED", "PAUSED_PLAYBACK", "TRANSITIONING", "NO_MEDIA_PRESENT")) state else "UNKNOWN"
        // Only a STOPPED state costs a second round trip to X_GetStoppedReason.
        val reason = if (normalized != "STOPPED") "not_stopped" else stoppedReason(renderer)
        return CastTransportStatus(normalized, reason)
    }

    suspend fun setMute(renderer: UpnpRenderer, mute: Boolean) {
        soap(
            renderer.renderingControlUrl ?: throw CastControlException("This TV does not expose mute control."),
            renderer.renderingControlServiceType,
            "SetMute",
            "<InstanceID>0</InstanceID>" +
                "<Channel>Master</Channel><DesiredMute>${if (mute) 1 else 0}</DesiredMute>",
        )
    }

    suspend fun muted(renderer: UpnpRenderer): Boolean {
        val response = soap(
            renderer.renderingControlUrl ?: throw CastControlException("This TV does not expose mute control."),
            renderer.renderingControlServiceType,
            "GetMute",
            "<InstanceID>0</InstanceID><Channel>Master</Channel>",
        )
        // Only "1" or "true" count as muted; a missing element or any other text reads as unmuted.
        return elementText(response, "CurrentMute") in setOf("1", "true")
    }

    suspend fun position(renderer: UpnpRenderer): CastPosition {
        // Both times come from the same GetPositionInfo response, so position and duration
        // describe one instant.
        val response = action(renderer, "GetPositionInfo", "<InstanceID>0</InstanceID>")
        return CastPosition(
            positionMs = parseUpnpTime(elementText(response, "RelTime")),
            durationMs = parseUpnpTime(elementText(response, "TrackDuration")),
        )
    }

    suspend fun setVolume(renderer: UpnpRenderer, percent: Int) {
        soap(
            renderer.renderingControlUrl
                ?: throw CastControlException("This TV does not expose network volume control. Use the TV remote."),
            renderer.renderingControlServiceType,
            "SetVolume",
            "<InstanceID>0</InstanceID><Channel>Master</Channel>" +
                "<DesiredVolume>${percent.coerceIn(0, 100)}</DesiredVolume>",
        )
    }

    suspend fun volume(renderer: UpnpRenderer): Int {
        val response = soap(
            renderer.renderingControlUrl
                ?: throw CastControlException("This TV does not expose network volume control. Use the TV remote."),
            renderer.renderingControlServiceType,
            "GetVolume",
            "<InstanceID>0</InstanceID><Channel>Master</Channel>",
        )
        // Non-numeric or missing text yields 0, and a reported 120 is clamped to 100.
        return elementText(response, "CurrentVolume").toIntOrNull()?.coerceIn(0, 100) ?: 0
    }

    /**
     * Targets the AVTransport service. The RenderingControl calls use soap directly with their own
     * URL and service type.
     */
    private suspend fun action(
        renderer: UpnpRenderer,
        action: String,
        payload: String,
    ): String = soap(renderer.avTransportUrl, renderer.avTransportServiceType, action, payload)

    // Runs the SOAP exchange on the IO dispatcher.
    private suspend fun soap(
        url: String,
        serviceType: String,
        action: String,
        payload: String,
    ): String = withContext(Dispatchers.IO) {
        soapRequest(url, action, serviceType, payload)
    }

    /**
     * One blocking SOAP exchange. With an inspector, the renderer must still be a permitted
     * address on the current LAN before anything is sent.
     */
    private fun soapRequest(url: String, action: String, serviceType: String, payload: String): String {
        // The check runs on every request. Host names are never resolved: a host that does not
        // match the four-number pattern gives a null address, and the request is refused.
        lanInspector?.let { inspector ->
            val handle = inspector.inspect().takeIf { it.directLanAllowed }?.handle
            val address = URI(url).host?.takeIf { it.matches(Regex("\\d{1,3}(\\.\\d{1,3}){3}")) }
                ?.let { InetAddress.getByName(it) as? Inet4Address }
            // The request is refused when direct LAN use is disallowed, the host is not an IPv4
            // literal, or the handle does not permit the address.
            if (handle == null || address == null || !handle.permits(address)) {
                throw CastControlException("The TV is not on this device's current local network.")
            }
        }
        // The payload is inserted as-is, so callers must pass well-formed XML with any text values
        // already escaped, as setMedia does.
        val envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
            "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
            "<s:Body><u:$action xmlns:u=\"$serviceType\">$payload</u:$action></s:Body></s:Envelope>"
        // The SOAPACTION header carries the quoted "serviceType#action" pair that identifies the
        // action alongside the envelope.
        val request = Request.Builder()
            .url(url)
            .header("SOAPACTION", "\"$serviceType#$action\"")
            .post(envelope.encodeToByteArray().toRequestBody(XML_MEDIA_TYPE))
            .build()
        // At most 65536 bytes of the body are read and decoded. That text and the status code go
        // to soapResult, whose result is returned; use closes the response afterwards.
        return http.newCall(request).execute().use { response ->
            soapResult(response.code, response.body.byteStream().readBounded(65536).decodeToString(), action)
        }
    }
}
