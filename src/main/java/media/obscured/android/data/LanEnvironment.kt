/*
 * Snapshot of LAN state: category, permission, VPN presence, whether direct LAN is allowed, and an
 * optional internal handle.
 */
package media.obscured.android.data

data class LanEnvironment(
    val category: LanCategory,
    val permission: LocalNetworkPermissionState,
    val vpnPresent: Boolean,
    val directLanAllowed: Boolean,
    internal val handle: LanNetworkHandle? = null,
) {
    /**
     * True for the two ready categories and VPN_WITH_PHYSICAL_LAN. The set is rebuilt on every
     * read.
     */
    val physicalLanPresent: Boolean
        get() = category in setOf(
            LanCategory.READY_WIFI,
            LanCategory.READY_ETHERNET,
            LanCategory.VPN_WITH_PHYSICAL_LAN,
        )
}
