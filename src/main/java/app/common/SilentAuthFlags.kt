/*
 * One process-wide switch, true by default, that any thread can read.
 */
package app.common

/** Whether silent network authentication may be asked for at all. */
object SilentAuthFlags {
    @Volatile
    var isEnabled: Boolean = true
}
