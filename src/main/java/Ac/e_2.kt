package Ac

/** Work the session store carries out for the SDK. */
sealed class e_2 {
    /** An analytics event to write to the backend. */
    class W(val params: Map<String, Any?>) : e_2()
}
