/*
 * Saves the latest SIM state and its time under fixed keys, replacing the previous values.
 */
package simstate

import android.content.Context
import siminfo.SimStateInfo

/** Keeps the last SIM state in the SDK's preferences. */
object SimStateManager {
    private const val PREFERENCES = "prirador_sim_state"

    /** Stores [info] and returns the state as stored. */
    fun update(context: Context, info: SimStateInfo): SimStateInfo {
        // apply updates memory at once and writes to disk later, so this method returns without
        // waiting for the write.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
            .putString("state", info.state)
            .putLong("timestamp", info.timestamp)
            .apply()
        return info
    }
}
