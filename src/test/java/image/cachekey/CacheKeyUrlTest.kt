/*
 * Checks two Glide model wrappers. CacheKeyUrl reports the cache key it was given, yet equals and
 * hashes like a plain GlideUrl with the same URL and headers. CachedUrl equality follows the
 * wrapped URL and ignores cachedData.
 */
package image.cachekey

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.Headers

class CacheKeyUrlTest {
	private val headers = Headers { mapOf("Authorization" to "token") }

	@Test
	fun reportsGivenKeyWhileComparingByUrl() {
		val url = CacheKeyUrl("https://cdn/a.png?sig=1", headers, "a.png")
		// The two differ only in cache key, and are still equal.
		val same = CacheKeyUrl("https://cdn/a.png?sig=1", headers, "other")

		assertEquals("a.png", url.getCacheKey())
		assertEquals(same, url)
		assertEquals(same.hashCode(), url.hashCode())
		assertEquals(url, GlideUrl("https://cdn/a.png?sig=1", headers))
		assertNotEquals(url, CacheKeyUrl("https://cdn/a.png?sig=2", headers, "a.png"))
		// Headers count toward equality: the same URL with null headers is unequal.
		assertNotEquals(url, CacheKeyUrl("https://cdn/a.png?sig=1", null, "a.png"))
	}

	@Test
	fun cachedUrlsCompareByTheirUrlOnly() {
		val first = CachedUrl(GlideUrl("https://cdn/a.png", null))
		first.cachedData = imagedata.CachedData(byteArrayOf(1))
		val second = CachedUrl(GlideUrl("https://cdn/a.png", null))

		assertEquals(first, second)
		assertEquals(first.hashCode(), second.hashCode())
		assertNotEquals(first, CachedUrl(GlideUrl("https://cdn/b.png", null)))
	}
}
