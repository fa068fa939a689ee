/*
 * Turns a stored account into a request: an identifier containing '@' becomes an email request,
 * and any other becomes a phone request with that identifier as its phone number.
 */
package model

/**
 * A stored identity the account chooser offers: its display name, its identifier (an email or a
 * phone number, shown as email), its UI id and logo. Picking it makes a request for it.
 */
class AccountOption(
    val displayName: String?,
    override val email: String,
    val uiId: String,
    val logo: String?,
    private val token: String? = null,
) : HeadlessRequest(
    channelType = if (email.contains('@')) ChannelType.EMAIL else ChannelType.PHONE,
    phoneNumber = email.takeUnless { it.contains('@') },
    skipAccountChooser = true,
) {
    fun getUid(): String = uiId

    fun getToken(): String? = token
}
