/*
 * Four interaction kinds, used as ProviderDescriptor.interaction.
 */
package media.obscured.android.data

enum class ProviderInteraction {
    SYSTEM_SELECTION,
    DIRECT_COMMAND,
    IDENTITY_ONLY,
    SINGLE_ASSET_PULL,
}
