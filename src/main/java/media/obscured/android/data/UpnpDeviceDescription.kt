package media.obscured.android.data

/**
 * A UPnP device description with its classified [kind] and an optional [renderer].
 */
data class UpnpDeviceDescription(
    val udn: String,
    val friendlyName: String,
    val manufacturer: String,
    val modelName: String,
    val kind: UpnpDescriptionKind,
    val renderer: UpnpRenderer?,
    val reason: String,
    /** The service types this device advertised. */
    val serviceTypes: List<String> = emptyList(),
)
