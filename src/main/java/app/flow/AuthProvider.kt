/*
 * Names the sign-in providers; fromString matches exact names and falls back to OTHER.
 */
package app.flow

enum class AuthProvider {
    FACEBOOK,
    FACEBOOK_SDK,
    GMAIL,
    GOOGLE_SDK,
    OTHER;

    companion object {
        fun fromString(name: String): AuthProvider = entries.firstOrNull { it.name == name } ?: OTHER
    }
}
