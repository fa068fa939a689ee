/*
 * Identifier kinds; PHONE selects the mobile fields, and WEB_AUTHN marks intents device-bound.
 */
package model

/** How the user is identified in a request. */
enum class ChannelType {
    PHONE,
    EMAIL,
    OAUTH,
    WEB_AUTHN,
}
