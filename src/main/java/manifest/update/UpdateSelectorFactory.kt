/*
 * Builds a new composite selector on each call from runtime-version selection, a timestamp update
 * policy and candidate filtering.
 */
package manifest.update

/**
 * Factory for building the standard runtime+timestamp-based selector.
 */
object UpdateSelectorFactory {
	@JvmStatic
	fun create(runtimeVersion: String): CompositeUpdateSelector {
		return CompositeUpdateSelector(
			selector = RuntimeVersionSelector(runtimeVersion),
			updatePolicy = TimestampUpdatePolicy(),
			updateFilter = UpdateCandidateFilter()
		)
	}
}
