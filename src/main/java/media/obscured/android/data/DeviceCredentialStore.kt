package media.obscured.android.data

import android.content.Context
import android.util.Base64
import androidx.core.content.edit

/**
 * Keeps the headset's trust credential, sealed with a device key, for exactly one server identity
 * and device id: a different server, a changed identity or a new device id reads as none.
 */
class DeviceCredentialStore(context: Context, private val keys: DeviceKeySource = DeviceKeys.source) {
    private val preferences = context.getSharedPreferences("device_credentials", Context.MODE_PRIVATE)

    private fun owner(endpoint: ServerEndpoint, deviceId: String) = "${endpoint.serverId}|${endpoint.spkiPin}|$deviceId"

    fun save(endpoint: ServerEndpoint, deviceId: String, credential: String) {
        val sealed = keys.seal(ALIAS, credential.encodeToByteArray())
        preferences.edit(commit = true) {
            putString("owner", owner(endpoint, deviceId))
            putString("credential", Base64.encodeToString(sealed, Base64.NO_WRAP))
        }
    }

    fun load(endpoint: ServerEndpoint, deviceId: String): String? {
        if (preferences.getString("owner", null) != owner(endpoint, deviceId)) return null
        val sealed = preferences.getString("credential", null) ?: return null
        return runCatching { keys.open(ALIAS, Base64.decode(sealed, Base64.NO_WRAP)).decodeToString() }.getOrNull()
    }

    fun clear() {
        preferences.edit(commit = true) { clear() }
    }

    private companion object {
        const val ALIAS = "obscured_device_credential"
    }
}
