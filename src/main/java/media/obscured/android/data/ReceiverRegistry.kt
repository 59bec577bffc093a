package media.obscured.android.data

fun CastingDevice.asAssociation(provider: ProviderDescriptor): ReceiverAssociation {
    val capabilities =
        mutableMapOf(
            Capability.DISCOVERABLE to Provenance.PROBED,
        )
    // Unselectable devices and identity-only providers (dial) keep only DISCOVERABLE.
    if (selectable && provider.interaction != ProviderInteraction.IDENTITY_ONLY) {
        capabilities[Capability.MEDIA_PLAYBACK] = Provenance.PROBED
        // Provider ids are compared as strings, so these literals must match the ids declared in
        // ReceiverProviders.
        if (provider.id != "native") {
            listOf(
                Capability.DIRECT_URL_PLAYBACK,
                Capability.PLAY_PAUSE,
                Capability.SEEK,
                Capability.STOP,
                Capability.VOLUME,
                Capability.SESSION_STATUS,
                Capability.REQUIRES_PLAINTEXT_TRANSPORT,
            ).forEach {
                // These are marked ASSUMED rather than PROBED because they are granted from the
                // provider alone, without checking the device.
                capabilities[it] = Provenance.ASSUMED
            }
        }
        // Only the cast provider gets these two extra capabilities, and only when the branch above
        // was entered.
        if (provider.id == "cast") {
            capabilities[Capability.EVENT_DRIVEN_STATUS] = Provenance.ASSUMED
            capabilities[Capability.CONTAINER_CONSTRAINED] = Provenance.ASSUMED
        }
    }
    // The device counts as available in every state except LAST_SEEN_OFFLINE and
    // TEMPORARILY_UNREACHABLE.
    return ReceiverAssociation(
        provider,
        this,
        capabilities,
        state != CastDeviceState.LAST_SEEN_OFFLINE && state != CastDeviceState.TEMPORARILY_UNREACHABLE,
    )
}
