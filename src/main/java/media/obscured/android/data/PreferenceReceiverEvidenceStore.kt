/*
 * Implements ReceiverEvidenceStore on a private SharedPreferences file named receiver_evidence,
 * keeping each value as a string.
 */
package media.obscured.android.data

import android.content.Context
import android.content.SharedPreferences

class PreferenceReceiverEvidenceStore(
    context: Context,
) : ReceiverEvidenceStore {

    private val preferences: SharedPreferences =
        context.getSharedPreferences("receiver_evidence", Context.MODE_PRIVATE)

    override fun read(key: String): String? {
        // Returns null for a key never written.
        return preferences.getString(key, null)
    }

    override fun write(key: String, value: String) {
        // apply persists asynchronously, yet read sees the value immediately.
        preferences.edit().putString(key, value).apply()
    }
}
