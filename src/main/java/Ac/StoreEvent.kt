package Ac

/** Work the session store carries out for the SDK. */
sealed class StoreEvent {
    /** An analytics event to write to the backend. */
    class Analytics(val params: Map<String, Any?>) : StoreEvent()
}
