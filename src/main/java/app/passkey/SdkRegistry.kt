/*
 * Keeps the application context, not the caller's, and opens the SDK's private preferences from
 * it.
 */
package app.passkey

import android.content.Context
import android.content.SharedPreferences

/** Holds the application context the SDK was started with, and the SDK's preferences. */
object SdkRegistry {
    private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    /**
     * Returns null before init, and a new wrapper on each call.
     */
    fun preferenceStore(): PreferenceStore? =
        appContext?.let { PreferenceStore(it.getSharedPreferences("prirador_sdk", Context.MODE_PRIVATE)) }

    class PreferenceStore(private val preferences: SharedPreferences) {
        fun putString(key: String, value: String) {
            // apply writes to disk in the background.
            preferences.edit().putString(key, value).apply()
        }
    }
}
