/*
 * Each code serves as a statusCode and, as a string, as an errorCode.
 */
package app.passkey

enum class Status(val code: Int) {
    SUCCESS(200),
    ERROR(500),
}
