/*
 * Registers SIM state callbacks; CopyOnWriteArrayList lets callers iterate a snapshot while others
 * add listeners.
 */
package simstate

import siminfo.SimStateInfo
import java.util.concurrent.CopyOnWriteArrayList

/** Who is told of each SIM state change. */
object SimStateListeners {
    private val listeners = CopyOnWriteArrayList<(SimStateInfo) -> Unit>()

    fun add(listener: (SimStateInfo) -> Unit) {
        listeners.add(listener)
    }

    fun listeners(): List<(SimStateInfo) -> Unit> = listeners
}
