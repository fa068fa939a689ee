/*
 * The four kinds a FlowResponse can be; INITIATE also marks errors.
 */
package app.flow

/** The kind of a flow response. */
enum class FlowType {
    INITIATE,
    ONETAP,
    RETRY,
    SUCCESS,
}
