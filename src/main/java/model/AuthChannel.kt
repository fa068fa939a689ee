/*
 * Names the sign-in channels; each key is what a posted intent sends as its channel.
 */
package model

/** A sign-in channel a request can ask for; key is its name in the merchant config. */
enum class AuthChannel(val key: String) {
    OTP("OTP"),
    WHATSAPP("WHATSAPP"),
    TRUECALLER("TRUECALLER"),
    SILENT_AUTH("SILENT_AUTH"),
    FACEBOOK("FACEBOOK_SDK"),
    GOOGLE("GOOGLE_SDK"),
}
