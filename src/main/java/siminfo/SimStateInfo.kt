package siminfo

/** A SIM state as the system reported it, and when. */
data class SimStateInfo(
    val state: String,
    val timestamp: Long,
)
