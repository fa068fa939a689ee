/*
 * Decides whether a candidate beats the current update, and whether the embedded update beats the
 * candidate.
 */
package manifest.update

import directives.Directive
import entity.Update
import org.json.JSONObject

interface UpdatePolicy {
	fun isNewerApplicable(candidate: Update?, current: Update?, serverData: JSONObject?): Boolean

	fun isEmbeddedNewer(
		directive: Directive.Entry,
		embeddedUpdate: Update,
		candidate: Update?,
		serverData: JSONObject?
	): Boolean
}
