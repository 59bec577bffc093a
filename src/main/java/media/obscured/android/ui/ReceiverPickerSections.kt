package media.obscured.android.ui

/** Receiver picker rows split into selectable and other sections. */
internal data class ReceiverPickerSections(
    val selectable: List<ReceiverPickerRow>,
    val other: List<ReceiverPickerRow>,
)
