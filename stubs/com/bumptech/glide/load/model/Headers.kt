// Stand-in for Glide's Headers, which is not served as a jar here.
package com.bumptech.glide.load.model

fun interface Headers {
	/** The headers to send with a request. */
	fun getHeaders(): Map<String, String>
}
