/*
 * Pairs a GlideUrl with optional cached data. Equality, hashing and text come only from the
 * GlideUrl, so changing cachedData leaves set and map lookups unchanged.
 */
package image.cachekey

import imagedata.CachedData
import com.bumptech.glide.load.model.GlideUrl

/**
 * Wrapper class for a GlideUrl that has some cached data.
 */
class CachedUrl(val glideUrl: GlideUrl) {
	var cachedData: CachedData? = null

	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other !is CachedUrl) return false

		if (glideUrl != other.glideUrl) return false

		return true
	}

	override fun hashCode(): Int {
		return glideUrl.hashCode()
	}

	override fun toString(): String {
		return glideUrl.toString()
	}
}
