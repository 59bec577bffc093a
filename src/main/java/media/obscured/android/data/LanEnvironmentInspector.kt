/*
 * Returns a LanEnvironment snapshot synchronously each time inspect is called.
 */
package media.obscured.android.data

interface LanEnvironmentInspector {
    fun inspect(): LanEnvironment
}
