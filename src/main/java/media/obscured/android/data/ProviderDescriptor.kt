/*
 * Pairs a provider id with its interaction kind and base rank.
 */
package media.obscured.android.data

data class ProviderDescriptor(
    val id: String,
    val interaction: ProviderInteraction,
    val baseRank: Int,
)
