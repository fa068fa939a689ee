// Stand-in for Glide's GlideUrl (minified as x2.h_2), which is not served as a jar here.
package x2

/**
 * A URL to load, with its headers. c() is the cache key (the URL itself), e() the headers.
 */
open class h_2(private val url: String?, private val headers: i_2?) {

	open fun c(): String = url ?: ""

	fun e(): Map<String, String> = headers?.a() ?: emptyMap()

	override fun equals(other: Any?): Boolean =
		other is h_2 && c() == other.c() && e() == other.e()

	override fun hashCode(): Int = 31 * c().hashCode() + e().hashCode()

	override fun toString(): String = c()
}
