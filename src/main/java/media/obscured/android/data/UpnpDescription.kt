package media.obscured.android.data

import java.net.Inet4Address
import java.net.InetAddress
import java.net.URI
import java.net.URISyntaxException
import java.net.UnknownHostException

/** What a device description says the device is, from its device type and services. */
enum class UpnpDescriptionKind { MEDIA_RENDERER, MEDIA_SERVER, DIAL_DEVICE, NETWORK_INFRASTRUCTURE, PRINTER, OTHER }

/** Routers, access points and printers answer SSDP too; they are never listed. */
internal fun showDiscoveredDevice(description: UpnpDeviceDescription): Boolean =
    description.renderer != null ||
        description.kind != UpnpDescriptionKind.NETWORK_INFRASTRUCTURE && description.kind != UpnpDescriptionKind.PRINTER

internal fun diagnosticCategory(kind: UpnpDescriptionKind): String = when (kind) {
    UpnpDescriptionKind.MEDIA_RENDERER -> "Media renderer"
    UpnpDescriptionKind.MEDIA_SERVER -> "Media server"
    UpnpDescriptionKind.DIAL_DEVICE -> "TV / DIAL"
    UpnpDescriptionKind.NETWORK_INFRASTRUCTURE -> "Network equipment"
    UpnpDescriptionKind.PRINTER -> "Printer"
    UpnpDescriptionKind.OTHER -> "Network device"
}

/**
 * An advertised endpoint is only ever reached at the address that answered: it must be plain
 * http without credentials, that address must be permitted on the current LAN, and the host is
 * replaced by it, so a description cannot send the app to another machine.
 */
@Throws(URISyntaxException::class, UnknownHostException::class, UpnpDescriptorVerificationException::class)
internal fun pinAdvertisedEndpointToSource(value: URI, sourceIp: String, permits: (Inet4Address) -> Boolean): URI {
    if (!value.scheme.equals("http", ignoreCase = true)) throw UpnpDescriptorVerificationException("endpoint_scheme_rejected")
    if (value.rawUserInfo != null) throw UpnpDescriptorVerificationException("endpoint_credentials_rejected")
    if (!sourceIp.matches(Regex("\\d{1,3}(\\.\\d{1,3}){3}"))) throw UpnpDescriptorVerificationException("source_invalid")
    val source = InetAddress.getByName(sourceIp) as Inet4Address
    if (!permits(source)) throw UpnpDescriptorVerificationException("endpoint_outside_lan")
    val port = if (value.port == -1) "" else ":${value.port}"
    val query = value.rawQuery?.let { "?$it" }.orEmpty()
    return URI("http://$sourceIp$port${value.rawPath.ifEmpty { "/" }}$query")
}

/**
 * Reads a root device description. Control and SCPD URLs are resolved against URLBase (or the
 * description's own address) and pinned through [policy]. A renderer is attached only when an
 * AVTransport service with a control URL is advertised.
 */
internal fun parseUpnpDescription(bytes: ByteArray, descriptorUri: URI, sourceIp: String, policy: LocalEndpointPolicy): UpnpDeviceDescription {
    val root = parseBoundedDeviceXml(bytes).documentElement
    val device = root.descendants("device").firstOrNull() ?: throw UpnpDescriptorVerificationException("missing_device")
    val udn = device.childText("UDN").orEmpty().ifBlank { throw UpnpDescriptorVerificationException("missing_udn") }
    val friendlyName = device.childText("friendlyName").orEmpty().ifBlank { "TV" }
    val manufacturer = device.childText("manufacturer").orEmpty()
    val modelName = device.childText("modelName").orEmpty()
    val deviceTypes = root.descendants("deviceType").map { it.textContent.trim() }
    val base = root.childText("URLBase")?.takeIf { it.isNotBlank() }?.let(::URI) ?: descriptorUri
    fun pinned(path: String?): String? = path?.takeIf { it.isNotBlank() }?.let { policy.pin(base.resolve(it.trim()), sourceIp).toString() }
    val services = root.descendants("service").map { service ->
        Triple(service.childText("serviceType").orEmpty(), service.childText("controlURL"), service.childText("SCPDURL"))
    }
    fun service(prefix: String) = services.firstOrNull { it.first.startsWith("urn:schemas-upnp-org:service:$prefix:") && !it.second.isNullOrBlank() }
    val avTransport = service("AVTransport")
    val rendering = service("RenderingControl")
    val connection = service("ConnectionManager")
    val serviceTypes = services.map { it.first }.filter { it.isNotBlank() }
    val all = (deviceTypes + serviceTypes).joinToString(" ")
    val kind = when {
        avTransport != null || "MediaRenderer" in all -> UpnpDescriptionKind.MEDIA_RENDERER
        "dial-multiscreen-org" in all -> UpnpDescriptionKind.DIAL_DEVICE
        "MediaServer" in all || "ContentDirectory" in all -> UpnpDescriptionKind.MEDIA_SERVER
        Regex("InternetGatewayDevice|WANDevice|WANConnection|WLANAccessPoint|LANDevice|Layer3Forwarding").containsMatchIn(all) ->
            UpnpDescriptionKind.NETWORK_INFRASTRUCTURE
        Regex("Printer|PrintBasic|Scanner", RegexOption.IGNORE_CASE).containsMatchIn(all) -> UpnpDescriptionKind.PRINTER
        else -> UpnpDescriptionKind.OTHER
    }
    val renderer = avTransport?.let { av ->
        UpnpRenderer(
            udn = udn,
            friendlyName = friendlyName,
            receiverIp = sourceIp,
            descriptionUrl = descriptorUri.toString(),
            avTransportUrl = pinned(av.second)!!,
            renderingControlUrl = rendering?.let { pinned(it.second) },
            connectionManagerUrl = connection?.let { pinned(it.second) }.orEmpty(),
            // Blank when no ConnectionManager is advertised, so the capability check reports it.
            connectionManagerServiceType = connection?.first.orEmpty(),
            avTransportServiceType = av.first,
            renderingControlServiceType = rendering?.first ?: "urn:schemas-upnp-org:service:RenderingControl:1",
            avTransportDescriptionUrl = pinned(av.third),
            manufacturer = manufacturer,
            model = modelName,
            modelNumber = device.childText("modelNumber").orEmpty(),
        )
    }
    val reason = when (kind) {
        UpnpDescriptionKind.MEDIA_RENDERER -> if (renderer != null) "Media renderer" else "Renderer without a usable AVTransport control address"
        UpnpDescriptionKind.MEDIA_SERVER -> "Media library server; it does not play media sent to it"
        UpnpDescriptionKind.DIAL_DEVICE -> "TV detected; it advertised no UPnP playback service"
        else -> "No supported playback service was advertised"
    }
    return UpnpDeviceDescription(udn, friendlyName, manufacturer, modelName, kind, renderer, reason, serviceTypes)
}
