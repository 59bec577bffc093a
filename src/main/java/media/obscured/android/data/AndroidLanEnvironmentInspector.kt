/*
 * Inspects the device's networks and classifies the LAN situation for local casting. inspect first
 * derives the local-network permission state and snapshots every network that has capabilities. It
 * then branches on the active network: missing, VPN, cellular-only, neither Wi-Fi nor Ethernet,
 * captive portal, or a ready physical link. For the VPN and ready cases it asks
 * inspectPhysicalHandle for a handle on a Wi-Fi or Ethernet network with an IPv4 subnet. That
 * handle carries an isCurrent check, which re-queries ConnectivityManager later to tell whether
 * the snapshot still holds.
 */
package media.obscured.android.data

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.core.content.ContextCompat
import java.net.Inet4Address

internal class AndroidLanEnvironmentInspector(context: Context) : LanEnvironmentInspector {
    private val appContext = context.applicationContext
    private val connectivity =
        appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    override fun inspect(): LanEnvironment {
        val targetSdk = appContext.applicationInfo.targetSdkVersion
        val permission = LanPermission.required(appContext)
        val permissionState =
            when {
                // A null permission name means the platform asks for none here.
                permission == null -> LocalNetworkPermissionState.NOT_REQUIRED
                ContextCompat.checkSelfPermission(appContext, permission) == PackageManager.PERMISSION_GRANTED ->
                    LocalNetworkPermissionState.GRANTED

                // Not granted yet: only the app's request tells a refusal, so this still asks.
                else -> LocalNetworkPermissionState.REQUIRED
            }
        // Networks whose capabilities come back null are dropped rather than treated as having any
        // transport.
        val snapshots =
            connectivity.allNetworks.mapNotNull { network ->
                connectivity.getNetworkCapabilities(network)?.let { network to it }
            }
        val vpnPresent = snapshots.any { it.second.hasTransport(NetworkCapabilities.TRANSPORT_VPN) }
        // Physical candidates are non-VPN networks carrying Wi-Fi or Ethernet; cellular is never
        // one.
        val physicalCandidates =
            snapshots.filter { (_, capabilities) ->
                !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                    (
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                    )
            }
        val activeNetwork = connectivity.activeNetwork
        val activeCapabilities = activeNetwork?.let { connectivity.getNetworkCapabilities(it) }
        // With no active network, or no capabilities for it, the result is UNAVAILABLE with
        // casting off, though vpnPresent still reports the snapshot.
        if (activeNetwork == null || activeCapabilities == null) {
            return LanEnvironment(
                LanCategory.UNAVAILABLE,
                permissionState,
                vpnPresent,
                false,
            )
        }
        if (activeCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            // singleOrNull yields no handle when two or more physical networks exist, so the
            // category can say VPN_WITH_PHYSICAL_LAN while directLanAllowed stays false.
            val singlePhysical = physicalCandidates.singleOrNull()
            val physicalHandle =
                singlePhysical?.let {
                    // The VPN network is passed as the active one, so the handle goes stale once
                    // the VPN stops being the active network.
                    inspectPhysicalHandle(activeNetwork, permission, it.first, it.second)
                }
            return LanEnvironment(
                category =
                    if (physicalCandidates.isEmpty()) {
                        LanCategory.VPN_ONLY
                    } else {
                        LanCategory.VPN_WITH_PHYSICAL_LAN
                    },
                permission = permissionState,
                vpnPresent = true,
                directLanAllowed = vpnPhysicalLanPolicy(permissionState, physicalHandle != null),
                handle = physicalHandle,
            )
        }
        // A network that is cellular and also Wi-Fi or Ethernet falls through to the transport
        // check below instead of becoming CELLULAR_ONLY.
        if (activeCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
            !activeCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
            !activeCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        ) {
            return LanEnvironment(LanCategory.CELLULAR_ONLY, permissionState, vpnPresent, false)
        }
        val transport =
            when {
                // Wi-Fi is checked first, so a network with both transports counts as WIFI.
                activeCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> LanTransport.WIFI
                activeCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> LanTransport.ETHERNET
                else -> return LanEnvironment(LanCategory.UNAVAILABLE, permissionState, vpnPresent, false)
            }
        // Captive-portal networks are refused even though their transport is usable.
        if (activeCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)) {
            return LanEnvironment(
                LanCategory.CAPTIVE_OR_ISOLATED,
                permissionState,
                vpnPresent,
                false,
            )
        }
        // The active network is both the anchor and the physical network here; a null handle means
        // it has no usable IPv4 subnet.
        val physicalHandle =
            inspectPhysicalHandle(
                activeNetwork,
                permission,
                activeNetwork,
                activeCapabilities,
            ) ?: return LanEnvironment(
                LanCategory.NO_LOCAL_ROUTE,
                permissionState,
                vpnPresent,
                false,
            )
        // A handle is guaranteed here, so only the permission decides; REQUIRED or DENIED turns casting off.
        return LanEnvironment(
            category =
                if (
                    transport ==
                        LanTransport.WIFI
                ) {
                    LanCategory.READY_WIFI
                } else {
                    LanCategory.READY_ETHERNET
                },
            permission = permissionState,
            vpnPresent = vpnPresent,
            directLanAllowed = permissionState in
                setOf(
                    LocalNetworkPermissionState.NOT_REQUIRED,
                    LocalNetworkPermissionState.GRANTED,
                ),
            handle = physicalHandle,
        )
    }

    /** Builds a handle for a Wi-Fi or Ethernet network with at least one IPv4 subnet. The
     * handle stays valid while the active network, the link properties of the physical
     * network and the local network permission are unchanged. */
    private fun inspectPhysicalHandle(
        activeNetwork: Network,
        requiredPermission: String?,
        physicalNetwork: Network,
        physicalCapabilities: NetworkCapabilities,
    ): LanNetworkHandle? {
        // Wi-Fi takes precedence over Ethernet, as in inspect; any other transport gives no
        // handle.
        val transport =
            when {
                physicalCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> LanTransport.WIFI
                physicalCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> LanTransport.ETHERNET
                else -> return null
            }
        val linkProperties = connectivity.getLinkProperties(physicalNetwork)
        // Addresses that Ipv4Subnet.from maps to null are dropped, and null link properties give
        // an empty list.
        val subnets =
            linkProperties
                ?.linkAddresses
                .orEmpty()
                .mapNotNull(Ipv4Subnet::from)
        // The raw address list is captured now so that isCurrent can compare later link properties
        // against it.
        val linkAddresses =
            linkProperties?.linkAddresses?.toList()
        // Callers read null as no usable physical handle.
        if (subnets.isEmpty()) return null
        // localAddresses keeps only the IPv4 addresses that pass isSafeLocalReceiver, so it may be
        // empty even when subnets is not.
        return LanNetworkHandle(
            network = physicalNetwork,
            transport = transport,
            subnets = subnets,
            interfaceName = linkProperties?.interfaceName.orEmpty(),
            localAddresses =
                linkProperties
                    ?.linkAddresses
                    .orEmpty()
                    .mapNotNull { it.address as? Inet4Address }
                    .filter(::isSafeLocalReceiver),
            isCurrent = {
                connectivity.activeNetwork == activeNetwork &&
                    connectivity.getNetworkCapabilities(physicalNetwork)?.let {
                        // If the physical network picks up a VPN transport, or disappears so that
                        // its capabilities are null, the handle is no longer current.
                        !it.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    } == true &&
                    connectivity.getLinkProperties(physicalNetwork)?.let {
                        // The interface name and the full address list must match the captured
                        // ones; any added, removed or reordered address counts as a change.
                        it.interfaceName == linkProperties?.interfaceName &&
                            it.linkAddresses == linkAddresses
                    } == true &&
                    (
                        requiredPermission == null ||
                            ContextCompat.checkSelfPermission(appContext, requiredPermission)
                                == PackageManager.PERMISSION_GRANTED
                    )
            },
        )
    }
}
