/*
 * Returns the newest update whose runtime version matches exactly and that passes ManifestFilter.
 * On equal timestamps the earlier one in the list is kept. No match gives null.
 */
package manifest.update

import entity.Update
import org.json.JSONObject

class RuntimeVersionSelector(
	private val runtimeVersion: String
) : UpdateSelector {
	override fun selectUpdate(updates: List<Update>, serverData: JSONObject?): Update? {
		var selected: Update? = null
		for (u in updates) {
			if (runtimeVersion != u.runtimeVersion) continue
			if (!ManifestFilter.matchesServerData(u, serverData)) continue
			if (selected == null || selected.timestamp.before(u.timestamp)) {
				selected = u
			}
		}
		return selected
	}
}
