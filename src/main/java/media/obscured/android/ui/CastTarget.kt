/*
 * Describes one cast device as shown in the UI, with its protocol, readiness state, connection
 * status and optional renderer or secure receiver handle.
 */
package media.obscured.android.ui

import media.obscured.android.data.CastDeviceState
import media.obscured.android.data.CastProtocol
import media.obscured.android.data.SecureCastReceiver
import media.obscured.android.data.UpnpRenderer

/**
 * selectable is computed from state only at construction, and copy keeps the old selectable value
 * unless it is passed again.
 */
data class CastTarget(
  val id: String,
  val name: String,
  val deviceType: String,
  val security: String,
  val protocol: CastProtocol,
  val state: CastDeviceState,
  val reason: String,
  val receiverIp: String = "",
  val selected: Boolean = false,
  val connection: ReceiverConnection = ReceiverConnection.AVAILABLE,
  val renderer: UpnpRenderer? = null,
  val secureReceiver: SecureCastReceiver? = null,
  val logicalId: String = "",
  val statusText: String = "",
  val selectable: Boolean = state == CastDeviceState.READY_TO_CAST,
)
