package media.obscured.android.data

/**
 * Each discovery provider reports one of these through its kind.
 */
internal enum class DiscoveryProviderKind { GOOGLE_CAST, SMART_TV_UPNP, AUTHENTICATED_SHIELD, DIAL }
