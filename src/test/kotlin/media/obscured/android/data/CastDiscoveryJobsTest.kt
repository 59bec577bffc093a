package media.obscured.android.data

import android.os.Build
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class CastDiscoveryJobsTest {
    private val repository = ObscuredRepository(ApplicationProvider.getApplicationContext(), DiagnosticsStore())

    @Test
    fun searchFindsTheTvAndEndsInTheNamedStates() = runBlocking {
        CastLan.phoneOn()
        val seen = mutableListOf<CastScanState>()
        // The callback collects every scan state reported while the search runs, so the
        // intermediate states can be checked afterwards.
        val status = repository.discoverCasting { seen += it.state }
        val tv = status.devices.single { it.protocol == CastProtocol.UPNP_MEDIA_RENDERER }
        assertEquals(listOf(CastDeviceState.READY_TO_CAST, "Living Room TV", CastLan.TV), listOf(tv.state, tv.name, tv.receiverIp))
        assertTrue(tv.renderer!!.supportedMimeTypes.supportsMpegTs())
        assertTrue(CastScanState.SEARCHING_SMART_TV in seen && CastScanState.VERIFYING_DEVICES in seen)
        // Under Robolectric CastContext.getSharedInstance throws (RuntimeException wrapping
        // ModuleUnavailableException); the Google Cast provider reports it as FAILED.
        assertEquals(ProviderStatus(ProviderRunState.FAILED, "Google Cast services were unavailable"), status.providers[DiscoveryProviderKind.GOOGLE_CAST])
        // The UPnP TV is ready, but the Google Cast provider failed, and the overall state reports
        // that as BLOCKED_OR_DEGRADED.
        assertEquals(CastScanState.BLOCKED_OR_DEGRADED, status.state)

        repository.providerRegistration.configuration.setEnabled("upnp", false)
        repository.providerRegistration.configuration.setEnabled("dial", false)
        val disabled = repository.discoverCasting { }
        // With "upnp" and "dial" turned off in the configuration, the smart-TV provider is
        // reported as BLOCKED rather than FAILED.
        assertEquals(ProviderStatus(ProviderRunState.BLOCKED, "Provider disabled in settings"), disabled.providers[DiscoveryProviderKind.SMART_TV_UPNP])

        // Android 16 asks for the nearby-devices permission in the app's restricted test mode; it is not granted yet.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 36)
        LanPermission.setTestMode(ApplicationProvider.getApplicationContext(), true)
        // runCatching holds any failure so that SDK_INT is put back to 35 before the assertions
        // run. A failed assertion therefore cannot leave later tests on 36.
        val denied = runCatching { repository.discoverCasting { } }
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        assertEquals(CastScanState.PERMISSION_REQUIRED, denied.getOrThrow().state)
        assertEquals(LocalNetworkPermissionState.REQUIRED, denied.getOrThrow().permission)

        CastLan.phoneOn(wifi = false)
        assertEquals(CastScanState.NETWORK_UNAVAILABLE, repository.discoverCasting { }.state)
    }

    @Test
    fun tvIsAddedByItsDescriptionAddressOnlyInsideTheLan() = runBlocking {
        CastLan.phoneOn()
        val tv = repository.probeManualAddress(CastLan.DESCRIPTION).single { it.receiverIp == CastLan.TV }
        assertEquals(CastDeviceState.READY_TO_CAST, tv.state)
        val outside = runCatching { repository.probeManualAddress("http://10.80.0.2:49152/description.xml") }.exceptionOrNull()
        assertEquals("The address is outside the current physical LAN.", outside?.message)
    }

    companion object {
        @BeforeClass @JvmStatic fun up() = CastLan.up()
        @AfterClass @JvmStatic fun down() = CastLan.down()
    }
}
