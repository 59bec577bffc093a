/*
 * Four protocol kinds, whose names form part of profile evidence keys.
 */
package media.obscured.android.data

enum class CastProtocol { GOOGLE_CAST, UPNP_MEDIA_RENDERER, UPNP_DIAGNOSTIC, AUTHENTICATED_SHIELD }
