package media.obscured.android.ui

/**
 * A receiver row paired with its stable index.
 *
 * @param stableIndex index kept for the row regardless of which section it lands in.
 * @param target device target shown in the row.
 */
internal data class ReceiverPickerRow(
    val stableIndex: Int,
    val target: CastTarget,
)
