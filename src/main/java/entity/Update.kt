package entity

import types.UpdateType
import java.util.Date

/**
 * A stored update: its manifest text, the runtime version it targets, when it was published, the
 * group it belongs to and whether it is embedded or downloaded.
 */
data class Update(
	val manifest: String?,
	val runtimeVersion: String,
	val timestamp: Date,
	val groupKey: String,
	val type: UpdateType = UpdateType.DOWNLOADED
)
