/*
 * Defines the five provider descriptors, each with an interaction kind and a base rank that rank()
 * prefers lower on ties; current lists four of them and leaves out singleAssetDms.
 */
package media.obscured.android.data

internal object ReceiverProviders {
    val native = ProviderDescriptor("native", ProviderInteraction.DIRECT_COMMAND, 0)
    val cast = ProviderDescriptor("cast", ProviderInteraction.SYSTEM_SELECTION, 1)
    val upnp = ProviderDescriptor("upnp", ProviderInteraction.DIRECT_COMMAND, 2)
    val dial = ProviderDescriptor("dial", ProviderInteraction.IDENTITY_ONLY, 4)
    val singleAssetDms = ProviderDescriptor("single_asset_dms", ProviderInteraction.SINGLE_ASSET_PULL, 3)

    val current: List<ProviderDescriptor> = listOf(native, cast, upnp, dial)
}
