/*
 * Picks one update from a list, optionally guided by server JSON.
 */
package manifest.update

import entity.Update
import org.json.JSONObject

interface UpdateSelector {
	fun selectUpdate(updates: List<Update>, serverData: JSONObject?): Update?
}
