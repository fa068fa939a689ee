package image.cachekey

import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.Headers

/**
 * A specialized version of a Glide Url that overrides the methods to check if the cache keys are the same.
 *
 * This class is a subclass of [GlideUrl], so that Glide will still
 * use the [GlideUrl] to download the image, while the cache key it reports is the one passed in.
 * Equality and hashing use the cache key of the underlying [GlideUrl].
 */
class CacheKeyUrl(url: String?, headers: Headers?, private val cacheKey: String) : GlideUrl(url, headers) {

	/**
	 * Zero means not yet computed, so a hash that really is 0 is recomputed on every call.
	 */
	private var cachedHash = 0

	private fun readCacheKey(): String {
		// Calls the parent's getCacheKey(), not the override, so equality and hashing ignore cacheKey.
		return super.getCacheKey()
	}

	override fun getCacheKey(): String {
		return cacheKey
	}

	override fun equals(other: Any?): Boolean {
		return if (other is CacheKeyUrl) {
			readCacheKey() == other.readCacheKey() &&
					getHeaders() == other.getHeaders()
		} else if (other is GlideUrl) {
			readCacheKey() == other.getCacheKey() &&
					getHeaders() == other.getHeaders()
		} else {
			false
		}
	}

	override fun hashCode(): Int {
		if (cachedHash == 0) {
			cachedHash = 31 * readCacheKey().hashCode() + getHeaders().hashCode()
		}

		return cachedHash
	}
}
