// Stand-in for Glide's Headers (minified as x2.i_2), which is not served as a jar here.
package x2

fun interface i_2 {
	/** The headers to send with a request. */
	fun a(): Map<String, String>
}
