package manifest.update

import entity.Update
import directives.Directive
import org.json.JSONObject

/**
 * Simple update policy:
 * - Candidate must match server data filters.
 * - If the current update doesn't match server data, the candidate applies.
 * - Otherwise the candidate must be newer than the current one.
 */
class TimestampUpdatePolicy : UpdatePolicy {
	override fun isNewerApplicable(
		candidate: Update?,
		current: Update?,
		serverData: JSONObject?
	): Boolean {
		if (candidate == null) return false
		if (!ManifestFilter.matchesServerData(candidate, serverData)) return false
		if (current == null) return true
		// A current update that no longer matches server data is replaced whatever the timestamps.
		if (!ManifestFilter.matchesServerData(current, serverData)) return true

		return candidate.timestamp.after(current.timestamp)
	}

	override fun isEmbeddedNewer(
		directive: Directive.Entry,
		embeddedUpdate: Update,
		candidate: Update?,
		serverData: JSONObject?
	): Boolean {
		// An embedded update that fails the filters is never preferred, even with no candidate.
		if (!ManifestFilter.matchesServerData(embeddedUpdate, serverData)) return false
		if (candidate == null) return true
		if (!ManifestFilter.matchesServerData(candidate, serverData)) return true

		// This compares the directive's timestamp, not embeddedUpdate's, and equal timestamps keep
		// the candidate.
		return directive.timestamp.after(candidate.timestamp)
	}
}
