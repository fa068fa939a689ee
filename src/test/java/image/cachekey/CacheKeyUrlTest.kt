package image.cachekey

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import x2.h_2
import x2.i_2

class CacheKeyUrlTest {
	private val headers = i_2 { mapOf("Authorization" to "token") }

	@Test
	fun reportsGivenKeyWhileComparingByUrl() {
		val url = CacheKeyUrl("https://cdn/a.png?sig=1", headers, "a.png")
		val same = CacheKeyUrl("https://cdn/a.png?sig=1", headers, "other")

		assertEquals("a.png", url.c())
		assertEquals(same, url)
		assertEquals(same.hashCode(), url.hashCode())
		assertEquals(url, h_2("https://cdn/a.png?sig=1", headers))
		assertNotEquals(url, CacheKeyUrl("https://cdn/a.png?sig=2", headers, "a.png"))
		assertNotEquals(url, CacheKeyUrl("https://cdn/a.png?sig=1", null, "a.png"))
	}

	@Test
	fun cachedUrlsCompareByTheirUrlOnly() {
		val first = CachedUrl(h_2("https://cdn/a.png", null))
		first.cachedData = imagedata.CachedData(byteArrayOf(1))
		val second = CachedUrl(h_2("https://cdn/a.png", null))

		assertEquals(first, second)
		assertEquals(first.hashCode(), second.hashCode())
		assertNotEquals(first, CachedUrl(h_2("https://cdn/b.png", null)))
	}
}
