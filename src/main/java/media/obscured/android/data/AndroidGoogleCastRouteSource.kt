/*
 * Runs one time-boxed Google Cast discovery pass through MediaRouter and reports each Cast route
 * it sees as a snapshot to the caller. A MediaRouter callback queues snapshots of route events
 * into an unbounded channel. observe registers that callback, emits the routes already known, then
 * drains the channel until the window ends. It always removes the callback and returns a COMPLETE
 * or FAILED result. Cancellation is the one case that propagates rather than becoming a result.
 */
package media.obscured.android.data

import android.content.Context
import android.os.Looper
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.framework.CastContext
import java.net.Inet4Address
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull

internal class AndroidGoogleCastRouteSource(
    context: Context,
    private val diagnostics: DiagnosticsStore,
) : GoogleCastRouteSource {
    private val appContext = context.applicationContext

    override suspend fun observe(
        windowMs: Long,
        emit: suspend (GoogleCastRouteSnapshot) -> Unit,
    ): ProviderScanResult {
        // Unlimited capacity means trySend from callbacks never fails for lack of space while the
        // channel is open; after close in finally, late sends fail silently.
        val changes = Channel<GoogleCastRouteSnapshot>(capacity = Channel.UNLIMITED)
        val callback = object : MediaRouter.Callback() {
            override fun onRouteAdded(router: MediaRouter, route: MediaRouter.RouteInfo) {
                route.routeSnapshot()?.also(changes::trySend)
            }

            override fun onRouteChanged(router: MediaRouter, route: MediaRouter.RouteInfo) {
                route.routeSnapshot()?.also(changes::trySend)
            }

            override fun onRouteSelected(router: MediaRouter, route: MediaRouter.RouteInfo) {
                // The selection flag is forced to match the event rather than read from the route.
                route.routeSnapshot()?.copy(selected = true)?.also(changes::trySend)
            }

            override fun onRouteUnselected(
                router: MediaRouter,
                route: MediaRouter.RouteInfo,
                reason: Int,
            ) {
                route.routeSnapshot()?.copy(selected = false)?.also(changes::trySend)
            }

            override fun onRouteRemoved(router: MediaRouter, route: MediaRouter.RouteInfo) {
                route.routeSnapshot()?.copy(
                    selected = false,
                    removed = true,
                )?.also(changes::trySend)
            }
        }
        var registeredRouter: MediaRouter? = null
        return try {
            // A failed check throws IllegalStateException, which the Exception catch turns into a
            // FAILED result, with nothing registered to remove.
            check(Looper.myLooper() == Looper.getMainLooper()) {
                "Google Cast discovery must register on the main thread"
            }
            val castContext = CastContext.getSharedInstance(appContext)
            val router = MediaRouter.getInstance(appContext)
            // A null merged selector fails the pass the same way.
            val selector = requireNotNull(castContext.mergedSelector) {
                "Google Cast route selector was unavailable"
            }
            router.addCallback(
                selector,
                callback,
                MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN or MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY,
            )
            // Set only after addCallback returns, so finally removes the callback only if it was
            // registered.
            registeredRouter = router
            // Routes already present are emitted directly; events arriving meanwhile wait in the
            // channel.
            router.routes
                .filter { route -> route.matchesSelector(selector) }
                .forEach { route -> route.routeSnapshot()?.let { emit(it) } }
            // The channel is never closed during the window, so the loop ends only at the timeout,
            // and the pass still counts as complete.
            withTimeoutOrNull(windowMs) {
                for (change in changes) {
                    emit(change)
                }
            }
            ProviderScanResult(ProviderRunState.COMPLETE, "Google Cast search completed")
        } catch (cause: CancellationException) {
            // Rethrown so coroutine cancellation is not reported as a failure.
            throw cause
        } catch (cause: Exception) {
            failure(cause)
        } catch (cause: LinkageError) {
            failure(cause)
        } finally {
            changes.close()
            registeredRouter?.let { router ->
                runCatching { router.removeCallback(callback) }
            }
        }
    }

    private fun failure(cause: Throwable): ProviderScanResult {
        diagnostics.recordException("CastingDiscovery", "GoogleCastFailed", cause)
        return ProviderScanResult(
            ProviderRunState.FAILED,
            "Google Cast services were unavailable",
            castFailureCategory(cause),
        )
    }

    /**
     * Yields null for routes that are not remote playback or that carry no readable CastDevice.
     */
    private fun MediaRouter.RouteInfo.routeSnapshot(): GoogleCastRouteSnapshot? {
        if (playbackType != MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE) return null
        val device = runCatching { CastDevice.getFromBundle(extras) }.getOrNull() ?: return null
        // A non-IPv4 address, or one rejected by isSafeLocalReceiver, leaves receiverIp as an
        // empty string.
        val host = (device.inetAddress as? Inet4Address)
            ?.takeIf { address -> isSafeLocalReceiver(address) }
            ?.hostAddress
            .orEmpty()
        return GoogleCastRouteSnapshot(
            id = device.deviceId.ifBlank { id },
            name = device.friendlyName.ifBlank { name },
            receiverIp = host,
            enabled = isEnabled,
            selected = isSelected,
            videoCapable = device.hasCapability(CastDevice.CAPABILITY_VIDEO_OUT),
        )
    }
}
