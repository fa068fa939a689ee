/*
 * Parses each distinct manifest text on the first json() call and shares the result; a null or
 * malformed text caches null and is never parsed again.
 */
package manifests

import org.json.JSONException
import org.json.JSONObject

/**
 * Parses each manifest text once and keeps the result.
 */
object ManifestCache {
	private val entries = HashMap<String?, Entry>()

	@Synchronized
	fun get(manifest: String?): Entry = entries.getOrPut(manifest) { Entry(manifest) }

	class Entry(private val manifest: String?) {
		private val parsed: JSONObject? by lazy {
			try {
				manifest?.let { JSONObject(it) }
			} catch (e: JSONException) {
				null
			}
		}

		/** The manifest as JSON, or null when there is none or it does not parse. */
		fun json(): JSONObject? = parsed
	}
}
