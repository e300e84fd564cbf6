/*
 * Holds the request, result and error types that pass into and out of CredentialHelper.
 * CredentialRequest says what to save and GetCredentialOptionsRequest says what to fetch. Answers
 * come back as CreateResult, GetResult or PrepareGetCredentialResult, and every failure is a
 * CredentialManagerException. The result types are data classes, so tests compare whole results
 * with equals. CredentialHelperTest shows which requests are refused: a password without an id, a
 * passkey without requestJson, the UNKNOWN type, and a fetch that names no option at all.
 */
package unnamed

/** The kinds of credential that CredentialHelper saves and fetches. */
enum class CredentialType { PASSWORD, PUBLIC_KEY, UNKNOWN }

/** What to save: a password (id and password) or a passkey (requestJson). Unset fields are null. */
class CredentialRequest(
    val type: CredentialType,
    val id: String? = null,
    val password: String? = null,
    val requestJson: String? = null,
    val clientDataHash: ByteArray? = null,
    val origin: String? = null,
    val autoSelectAllowed: Boolean? = null,
    val preferImmediatelyAvailableCredentials: Boolean? = null,
)

/** What to fetch: a password, any number of passkey requests, or both. */
class GetCredentialOptionsRequest(
    val allowPassword: PasswordOptions? = null,
    val allowPublicKey: List<PublicKeyOptions>? = null,
    val origin: String? = null,
    val preferImmediatelyAvailableCredentials: Boolean? = null,
) {
    /**
     * A null or empty allowedUserIds accepts any saved id, while a list such as ["bob"] matches
     * only that id.
     */
    class PasswordOptions(
        val allowedUserIds: List<String>? = null,
        val autoSelectAllowed: Boolean? = null,
    )

    /**
     * requestJson is a WebAuthn request, such as {"rpId":"example.com","challenge":"Z2V0"}, and
     * the passkey is matched by its rpId.
     */
    class PublicKeyOptions(
        val requestJson: String,
        val clientDataHash: ByteArray? = null,
    )
}

/**
 * A password save leaves registrationResponseJson null, so its result equals
 * CreateResult(PASSWORD).
 */
data class CreateResult(
    val type: CredentialType,
    val registrationResponseJson: String? = null,
)

/**
 * A password answer fills id and password, and a passkey answer fills only
 * authenticationResponseJson.
 */
data class GetResult(
    val type: CredentialType,
    val id: String? = null,
    val password: String? = null,
    val authenticationResponseJson: String? = null,
)

/** Each value is null when it could not be checked, false when nothing was found. */
data class PrepareGetCredentialResult(
    val hasPasswordCredential: Boolean?,
    val hasPublicKeyCredential: Boolean?,
    val hasAuthenticationResults: Boolean?,
    val hasRemoteResults: Boolean?,
)

/** Details of an error: the platform's error type, or null as for a cancellation. */
data class ErrorDetails(val type: String?)

/** Every failure of CredentialHelper, told apart by [code]; [details] is an error type or [ErrorDetails]. */
class CredentialManagerException(
    val code: String,
    message: String?,
    val details: Any? = null,
) : Exception(message)
