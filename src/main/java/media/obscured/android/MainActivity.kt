/*
 * Hosts the Compose UI and relays lifecycle, permission and connectivity events to the shared
 * AppViewModel. At creation it records TV mode, seeds a fingerprint of the local network,
 * registers a default-network callback and sets the content. Each connectivity callback recomputes
 * that fingerprint and notifies the view model only when it differs from the last recorded one.
 * Pause, stop and destroy notices are skipped during configuration changes. It also exposes
 * helpers for LAN permission, immersive mode and the cast picker.
 */
package media.obscured.android

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Bundle
import android.view.ContextThemeWrapper
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.FragmentActivity
import androidx.mediarouter.app.MediaRouteButton
import com.google.android.gms.cast.framework.CastButtonFactory
import java.net.Inet4Address
import media.obscured.android.data.LanPermission
import media.obscured.android.ui.AppViewModel
import media.obscured.android.ui.ObscuredMediaApp

class MainActivity : FragmentActivity() {
    private val viewModel: AppViewModel by viewModels()
    /**
     * Last fingerprint seen; null means no active Wi-Fi or Ethernet network.
     */
    private var observedLocalNetwork: String? = null
    /**
     * Registered as a property so it happens before the activity starts, which the Activity Result
     * API requires.
     */
    private val lanPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        viewModel.onLanPermissionResult(granted)
    }
    private val connectivity by lazy { getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager }
    /**
     * All four callbacks funnel into one check, so repeated events for an unchanged network are
     * absorbed there.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = dispatchMeaningfulNetworkChange()

        override fun onLost(network: Network) = dispatchMeaningfulNetworkChange()

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            dispatchMeaningfulNetworkChange()
        }

        override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
            dispatchMeaningfulNetworkChange()
        }
    }

    /**
     * A null from LanPermission.required means nothing needs requesting, so the search starts at
     * once; otherwise the outcome arrives through lanPermission's callback.
     */
    fun requestLanPermission() {
        val permission = LanPermission.required(this)
        if (permission == null) {
            viewModel.searchCastTargets()
        } else {
            lanPermission.launch(permission)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val manager = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        viewModel.setTVMode(manager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION)
        // Seeding before registering means the immediate onAvailable for the current network
        // matches and dispatches nothing.
        observedLocalNetwork = localNetworkFingerprint()
        // Any registration failure is swallowed, leaving the activity without network-change
        // notices.
        runCatching { connectivity.registerDefaultNetworkCallback(networkCallback) }
        setContent { ObscuredMediaApp(viewModel, this) }
        viewModel.onAppReady(true)
    }

    override fun onResume() {
        super.onResume()
        viewModel.onAppResumed()
    }

    override fun onPause() {
        // isChangingConfigurations is true during rotations and similar recreations, which are not
        // real departures.
        if (!isChangingConfigurations) viewModel.onAppPrivacyTransition()
        super.onPause()
    }

    override fun onStop() {
        if (!isChangingConfigurations) viewModel.onAppBackgrounded()
        super.onStop()
    }

    override fun onDestroy() {
        if (!isChangingConfigurations) viewModel.onAppClosing()
        // Runs on every destroy, because a recreated instance registers its own callback;
        // runCatching absorbs the error when registration had failed.
        runCatching { connectivity.unregisterNetworkCallback(networkCallback) }
        super.onDestroy()
    }

    fun setFullScreenImmersive(fullScreen: Boolean) {
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        if (fullScreen) {
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    /**
     * Opens the picker by clicking a throwaway, themed MediaRouteButton and returns performClick's
     * result, or false on failure.
     */
    fun showCastSelector(): Boolean {
        return try {
            val themed = ContextThemeWrapper(this, R.style.Theme_ObscuredMedia_Cast)
            val button = MediaRouteButton(themed)
            CastButtonFactory.setUpMediaRouteButton(this, button)
            button.performClick()
        } catch (error: Exception) {
            viewModel.onGoogleCastUiException("OfficialPicker", error)
            false
        } catch (error: LinkageError) {
            viewModel.onGoogleCastUiException("OfficialPicker", error)
            false
        }
    }

    /**
     * Makes the read, compare and write of observedLocalNetwork atomic across callback
     * invocations.
     */
    @Synchronized
    private fun dispatchMeaningfulNetworkChange() {
        val after = localNetworkFingerprint()
        // For example, a capability update on the same Wi-Fi yields the same string and stops
        // here, while switching to cellular yields null and reports unavailability.
        if (after == observedLocalNetwork) return
        observedLocalNetwork = after
        if (after == null) {
            viewModel.onNetworkUnavailable()
        } else {
            viewModel.onNetworkChanged()
        }
    }

    // Identifies the active Wi-Fi or Ethernet network by handle, transport, interface and IPv4 addresses; null otherwise.
    private fun localNetworkFingerprint(): String? {
        val network = connectivity.activeNetwork ?: return null
        val capabilities = connectivity.getNetworkCapabilities(network) ?: return null
        // Wi-Fi is tested first, so a network with both transports counts as wifi.
        val transport = when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> return null
        }
        val properties = connectivity.getLinkProperties(network) ?: return null
        // Only IPv4 addresses count, and sorting makes the result independent of list order.
        val addresses = properties.linkAddresses
            .filter { it.address is Inet4Address }
            .map { "${it.address.hostAddress}/${it.prefixLength}" }
            .sorted()
        return "${network.networkHandle}|$transport|${properties.interfaceName.orEmpty()}|${addresses.joinToString(",")}"
    }
}
