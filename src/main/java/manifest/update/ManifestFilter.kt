package manifest.update

import android.util.Log
import entity.Update
import manifests.ManifestCache
import org.json.JSONObject
import java.util.Locale

object ManifestFilter {
	private val TAG = ManifestFilter::class.java.simpleName

	/**
	 * Checks the update's manifest JSON against the given server data.
	 * Manifest keys are lowercased before matching; a key present in both with different values fails the check.
	 */
	fun matchesServerData(update: Update, serverData: JSONObject?): Boolean {
		if (serverData == null) return true

		// With no manifest JSON there is nothing to compare, so the update passes.
		val manifestJson = ManifestCache.get(update.manifest)
			.json()
			?: return true

		try {
			val normalized = JSONObject()
			val manifestKeys: Iterator<String> = manifestJson.keys()

			while (manifestKeys.hasNext()) {
				val key = manifestKeys.next()
				// If two keys differ only in case, the one iterated last wins.
				normalized.put(key.lowercase(Locale.ROOT), manifestJson.get(key))
			}

			val sdIterator: Iterator<String> = serverData.keys()
			while (sdIterator.hasNext()) {
				val key = sdIterator.next()
				// Server keys are not lowercased, so one with capitals never matches. Keys absent
				// from the manifest are ignored, and values compare with equals, so 1 and "1"
				// differ.
				if (normalized.has(key) && serverData.get(key) != normalized.get(key)) {
					return false
				}
			}
		} catch (ex: Exception) {
			Log.e(TAG, "Error filtering manifest using server data", ex)
			// Be lenient on errors.
			return true
		}

		return true
	}
}
