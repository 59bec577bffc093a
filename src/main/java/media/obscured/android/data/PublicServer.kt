/*
 * A serializable description of a server: its identity, certificate fingerprints, versions, state
 * and capabilities.
 */
package media.obscured.android.data

import kotlinx.serialization.Serializable

/**
 * Shared vault status and TLS help have defaults, so input that omits them still decodes.
 */
@Serializable
data class PublicServer(
    val apiMajor: Int,
    val serverId: String,
    val friendlyName: String,
    val serverIdentityFingerprint: String,
    val currentCertificateFingerprint: String,
    val state: String,
    val productVersion: String,
    val minimumClientVersion: String,
    val capabilities: Capabilities,
    val sharedVaultStatus: SharedVaultStatus = SharedVaultStatus(),
    val tlsHelp: String = "",
)
