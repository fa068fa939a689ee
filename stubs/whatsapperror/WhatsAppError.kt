// Stand-in for the WhatsApp OTP SDK's error kinds (not served as a jar here).
package whatsapperror

enum class WhatsAppError {
    /** The intent carried no code. */
    CODE_MISSING,
}
