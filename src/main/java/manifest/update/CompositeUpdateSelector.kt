package manifest.update

/**
 * Answers which update to launch, whether a newer or the embedded one applies, and which older
 * updates to remove, each through its own part.
 */
class CompositeUpdateSelector(
	selector: UpdateSelector,
	updatePolicy: UpdatePolicy,
	updateFilter: UpdateFilter
) : UpdateSelector by selector, UpdatePolicy by updatePolicy, UpdateFilter by updateFilter
