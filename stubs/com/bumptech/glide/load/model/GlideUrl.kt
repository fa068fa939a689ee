// Stand-in for Glide's GlideUrl, which is not served as a jar here.
package com.bumptech.glide.load.model

/**
 * A URL to load, with its headers. The cache key is the URL itself.
 */
open class GlideUrl(private val url: String?, private val headers: Headers?) {

	/**
	 * A null url gives an empty key here; Glide's constructor rejects it.
	 */
	open fun getCacheKey(): String = url ?: ""

	fun getHeaders(): Map<String, String> = headers?.getHeaders() ?: emptyMap()

	override fun equals(other: Any?): Boolean =
		other is GlideUrl && getCacheKey() == other.getCacheKey() && getHeaders() == other.getHeaders()

	override fun hashCode(): Int = 31 * getCacheKey().hashCode() + getHeaders().hashCode()

	override fun toString(): String = getCacheKey()
}
