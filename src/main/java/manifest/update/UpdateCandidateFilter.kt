package manifest.update

import entity.Update
import org.json.JSONObject
import types.UpdateType

/**
 * Filter that:
 * - Returns nothing if there is no current update.
 * - Keeps only updates with the same group key as current that are older than current.
 * - Leaves out the newest of them that matches server data (or the newest one if none matches).
 * - Drops embedded updates.
 */
class UpdateCandidateFilter : UpdateFilter {
	override fun filterCandidates(
		updates: List<Update>,
		current: Update?,
		serverData: JSONObject?
	): List<Update> {
		if (current == null) return emptyList()

		val remaining: MutableList<Update> = mutableListOf()
		// The newest older update overall, used only when none of them matches server data.
		var highestRejected: Update? = null
		var highestUnfiltered: Update? = null

		for (u in updates) {
			// Only consider updates with the same group key
			if (u.groupKey != current.groupKey) continue

			// Only consider updates older than current
			if (!u.timestamp.before(current.timestamp)) continue

			remaining.add(u)

			if (highestRejected == null || highestRejected.timestamp.before(u.timestamp)) {
				highestRejected = u
			}

			if (!ManifestFilter.matchesServerData(u, serverData)) continue

			// Example: older updates at t1, t2 and t3 where only t2 matches. t2 is left out, and
			// t1 and t3 are returned.
			if (highestUnfiltered == null || highestUnfiltered.timestamp.before(u.timestamp)) {
				highestUnfiltered = u
			}
		}

		val excluded = highestUnfiltered ?: highestRejected
		if (excluded != null) remaining.remove(excluded)

		// Embedded updates are dropped after the exclusion, so an embedded update can still be the
		// one left out.
		return remaining.filter { it.type != UpdateType.EMBEDDED }
	}
}
