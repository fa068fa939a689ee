/*
 * Response kinds; ONETAP carries the signed-in user, and VERIFY carries an OTP check.
 */
package model

enum class ResponseType {
    INITIATE,
    ONETAP,
    RETRY,
    SUCCESS,
    VERIFY,
    OTP_AUTO_READ,
}
