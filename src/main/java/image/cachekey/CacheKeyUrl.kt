package image.cachekey

import x2.h_2
import x2.i_2

/**
 * A specialized version of a Glide Url that overrides the methods to check if the cache keys are the same.
 *
 * This class is a subclass of [h_2], so that Glide will still
 * use the [h_2] to download the image, while the cache key it reports is the one passed in.
 * Equality and hashing use the cache key of the underlying [h_2].
 */
class CacheKeyUrl(url: String?, headers: i_2?, private val cacheKey: String) : h_2(url, headers) {

	/**
	 * Zero means not yet computed, so a hash that really is 0 is recomputed on every call.
	 */
	private var cachedHash = 0

	private fun readCacheKey(): String {
		// Calls the parent's c(), not the override, so equality and hashing ignore cacheKey.
		return super.c()
	}

	override fun c(): String {
		return cacheKey
	}

	override fun equals(other: Any?): Boolean {
		return if (other is CacheKeyUrl) {
			readCacheKey() == other.readCacheKey() &&
					e() == other.e()
		} else if (other is h_2) {
			readCacheKey() == other.c() &&
					e() == other.e()
		} else {
			false
		}
	}

	override fun hashCode(): Int {
		if (cachedHash == 0) {
			cachedHash = 31 * readCacheKey().hashCode() + e().hashCode()
		}

		return cachedHash
	}
}
