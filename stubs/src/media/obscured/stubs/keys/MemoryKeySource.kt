// Stand-in for the Android Keystore, which hosts without one (Robolectric, a desktop JVM) lack:
// AES keys made on first use per alias and kept in memory only. Hand it in with
// `DeviceKeys.source = MemoryKeySource()` before the app's stores are built.
package media.obscured.stubs.keys

import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import media.obscured.android.data.DeviceKeySource

class MemoryKeySource : DeviceKeySource {
    private val keys = mutableMapOf<String, SecretKey>()

    @Synchronized
    override fun key(alias: String): SecretKey = keys.getOrPut(alias) { KeyGenerator.getInstance("AES").apply { init(256) }.generateKey() }
}
