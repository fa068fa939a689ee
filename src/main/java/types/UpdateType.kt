/*
 * Tells an embedded update apart from a downloaded one.
 */
package types

enum class UpdateType {
	EMBEDDED,
	DOWNLOADED
}
