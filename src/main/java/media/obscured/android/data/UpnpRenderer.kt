package media.obscured.android.data

/**
 * A discovered UPnP renderer endpoint:
 *
 * - [udn] stable identifier
 * - [friendlyName] what to show on the picker
 * - [receiverIp] LAN IP where the receiver's HTTP server is
 * - [avTransportUrl] AVTransport SOAP control endpoint
 * - [renderingControlUrl] optional RenderingControl SOAP endpoint
 * - [connectionManagerUrl] ConnectionManager SOAP endpoint, empty if unknown
 * - [supportedMimeTypes] MIME types the device advertised
 */
data class UpnpRenderer(
    val udn: String,
    val friendlyName: String,
    val receiverIp: String,
    val descriptionUrl: String,
    val avTransportUrl: String,
    val renderingControlUrl: String? = null,
    val connectionManagerUrl: String = "",
    val connectionManagerServiceType: String = "urn:schemas-upnp-org:service:ConnectionManager:1",
    val supportedMimeTypes: List<String> = emptyList(),
    val avTransportServiceType: String = "urn:schemas-upnp-org:service:AVTransport:1",
    val renderingControlServiceType: String = "urn:schemas-upnp-org:service:RenderingControl:1",

    /**
     * AVTransport SCPD URL, or `null` if unknown.
     */
    val avTransportDescriptionUrl: String? = null,

    /**
     * `true` if AVTransport advertises the `X_GetStoppedReason` action.
     */
    val supportsStoppedReason: Boolean = false,

    /**
     * Manufacturer, model and model number from the device description.
     * Empty strings if the device didn't include them.
     */
    val manufacturer: String = "",
    val model: String = "",
    val modelNumber: String = "",
)
