/*
 * Turns a user-typed LAN address into a CastingDevice. It checks the local-network environment,
 * validates the URL, fetches the UPnP description through a LAN-routed client and then checks the
 * renderer's capabilities. The environment and its handle come first because both the address
 * check and the HTTP client depend on the handle. Failures surface as exceptions from check,
 * require or the client calls.
 */
package media.obscured.android.data

import android.content.Context
import java.net.Inet4Address
import java.net.InetAddress
import java.net.URI
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

class ManualLanProbe(
    private val context: Context,
    private val diagnostics: DiagnosticsStore,
) {
    suspend fun probe(input: String): CastingDevice {
        val environment = AndroidLanEnvironmentInspector(context).inspect()
        // check throws IllegalStateException carrying this message, so the caller can show it
        // directly.
        check(environment.directLanAllowed) { "Local-network access is unavailable. Grant permission or check the physical LAN first." }
        val handle = requireNotNull(environment.handle)
        val uri = validateManualLanAddress(input)
        val address = InetAddress.getByName(uri.host) as Inet4Address
        // Besides the private-range rule in validateManualLanAddress, the address must also pass
        // the current handle's permits test.
        check(handle.permits(address)) { "The address is outside the current physical LAN." }
        diagnostics.record(
            "CastingNetwork",
            "ManualAddressAttempt",
            mapOf(
                "localInterface" to handle.interfaceName,
                "vpnPresent" to environment.vpnPresent,
                "provider" to "upnp",
            ),
        )
        // With redirects disabled, a 3xx reply is not followed away from the validated URL, and
        // the call timeout caps the whole request at eight seconds.
        val client = UpnpDescriptorClient(
            OkHttpClient.Builder()
                .withOrdinaryLanRoute(handle)
                .followRedirects(false)
                .followSslRedirects(false)
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(4, TimeUnit.SECONDS)
                .callTimeout(8, TimeUnit.SECONDS)
                .build(),
            // Advertised endpoints are pinned to the probed source address, restricted to the current LAN.
            object : LocalEndpointPolicy {
                override fun pin(value: URI, sourceIp: String): URI = pinAdvertisedEndpointToSource(
                    value,
                    sourceIp,
                    handle::permits,
                )
            },
            diagnostics,
        )
        // The typed URL is wrapped as a synthetic root-device advertisement with an empty USN, and
        // uri.host is passed as the source address.
        val description = client.fetch(
            SsdpAdvertisement(
                target = "upnp:rootdevice",
                location = uri.toString(),
                usn = "",
                notification = false,
            ),
            uri.host,
        )
        val renderer = description.renderer
        val capabilities = renderer?.let { client.verifyCapabilities(it) }
        // The device counts as verified only when it has a renderer and that renderer's
        // capabilities report ready; otherwise it is still returned, marked unsupported and with
        // no renderer.
        val verified = capabilities?.ready == true
        return CastingDevice(
            id = "upnp:${description.udn}",
            nativeId = description.udn,
            name = description.friendlyName,
            category = "TV",
            protocol = if (verified) CastProtocol.UPNP_MEDIA_RENDERER else CastProtocol.UPNP_DIAGNOSTIC,
            state = if (verified) CastDeviceState.READY_TO_CAST else CastDeviceState.FOUND_NOT_SUPPORTED,
            reason = if (verified) {
                "Playback service verified"
            } else {
                "TV detected; a supported playback service was not verified"
            },
            receiverIp = uri.host,
            renderer = renderer?.takeIf { verified }?.copy(
                supportedMimeTypes = capabilities?.mimeTypes.orEmpty(),
            ),
        )
    }
}
