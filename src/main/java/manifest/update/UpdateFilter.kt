/*
 * Narrows a list of updates, using the current update and the server data.
 */
package manifest.update

import entity.Update
import org.json.JSONObject

interface UpdateFilter {
	fun filterCandidates(updates: List<Update>, current: Update?, serverData: JSONObject?): List<Update>
}
