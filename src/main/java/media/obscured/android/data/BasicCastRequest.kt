/*
 * Carries one cast request as an immutable kotlinx-serializable value; only the first four fields
 * are required, and the rest default to empty strings or false.
 */
package media.obscured.android.data

import kotlinx.serialization.Serializable

/**
 * When decoding, any field with a default may be missing from the input and then takes that
 * default.
 */
@Serializable
data class BasicCastRequest(
    val mediaId: String,
    val receiverIp: String,
    val receiverName: String,
    val sendRealTitle: Boolean,
    val provider: String = "",
    val targetClass: String = "",
    val evidence: String = "",
    val castAttemptId: String = "",
    val receiverManufacturer: String = "",
    val receiverModel: String = "",
    val receiverModelNumber: String = "",
    val receiverSupportsMpegTs: Boolean = false,
)
