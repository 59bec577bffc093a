/*
 * Names the discovery protocols that a casting provider can report as its kind.
 */
package media.obscured.android.data

enum class DiscoveryProviderKind { GOOGLE_CAST, SMART_TV_UPNP, AUTHENTICATED_SHIELD, DIAL }
