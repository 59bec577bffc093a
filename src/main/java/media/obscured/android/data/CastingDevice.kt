/*
 * Describes one discovered cast target with its protocol, state and optional connection handles,
 * and can turn it into an offline "last seen" record.
 */
package media.obscured.android.data

data class CastingDevice(
    val id: String,
    val nativeId: String,
    val name: String,
    val category: String,
    val protocol: CastProtocol,
    val state: CastDeviceState,
    val reason: String,
    val receiverIp: String = "",
    val selected: Boolean = false,
    val renderer: UpnpRenderer? = null,
    val secureReceiver: SecureCastReceiver? = null,
    val logicalId: String = "",
) {
    /**
     * Only a device in READY_TO_CAST can be picked.
     */
    val selectable: Boolean get() = state == CastDeviceState.READY_TO_CAST
    /**
     * Keeps the id, name, category and protocol but clears the address, the selection and both
     * handles, so the entry can still be listed without being usable.
     */
    fun stale(): CastingDevice = copy(
        state = CastDeviceState.LAST_SEEN_OFFLINE,
        reason = "Last seen - not currently available",
        receiverIp = "",
        selected = false,
        renderer = null,
        secureReceiver = null,
    )
}
