/*
 * Wraps the androidx Credential Manager so callers can create password or passkey credentials,
 * fetch one, or clear stored credential state. It turns caller-side request objects into library
 * requests and library responses into result objects. Every library failure is rethrown as a
 * CredentialManagerException with a string code, so callers branch on codes such as NO_CREDENTIAL
 * rather than on library exception types. On API 34 and up, fetching can be split in two:
 * prepareGetCredential stores a prepared response and getPreparedCredential consumes it to show
 * the picker. A counter and that stored response are the shared state tying prepare, getPrepared
 * and clearCredentialState together.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.os.Build
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreatePasswordRequest
import androidx.credentials.CreatePasswordResponse
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.Credential
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialOption
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPasswordOption
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PasswordCredential
import androidx.credentials.PrepareGetCredentialResponse
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException

class CredentialHelper(context: Context) {
    /**
     * Fails fast with NO_ACTIVITY when no activity is given, because the library needs one to show
     * its create UI; the response subtype then decides the result type.
     */
    suspend fun createCredential(
        activity: Activity?,
        request: CredentialRequest,
    ): CreateResult {
        if (activity == null) {
            throw noActivity()
        }

        try {
            val response = credentialManager.createCredential(
                context = activity,
                request = request.toCreateRequest(),
            )
            return response.toCreateResult()
        } catch (e: CreateCredentialCancellationException) {
            // Cancellation is caught before the general CreateCredentialException, which it
            // extends, so a user dismissing the dialog gets its own code instead of
            // CREATE_CREDENTIAL_FAILED.
            throw cancelled("CREATE_CREDENTIAL_CANCELED", "User canceled create credential request.")
        } catch (error: CreateCredentialException) {
            // The library's exception type string goes into details so callers can tell failure
            // kinds apart under the single FAILED code.
            throw CredentialManagerException(
                code = "CREATE_CREDENTIAL_FAILED",
                message = error.message,
                details = error.type,
            )
        }
    }

    /**
     * Follows the same flow as createCredential but for retrieval; toGetRequest may throw
     * INVALID_REQUEST before any UI is shown if no option was supplied.
     */
    suspend fun getCredential(
        activity: Activity?,
        options: GetCredentialOptionsRequest,
    ): GetResult {
        if (activity == null) {
            throw noActivity()
        }

        try {
            val response = credentialManager.getCredential(
                context = activity,
                request = options.toGetRequest(),
            )
            return response.credential.toGetResult()
        } catch (e: GetCredentialCancellationException) {
            throw cancelled("GET_CREDENTIAL_CANCELED", "User canceled get credential request.")
        } catch (error: NoCredentialException) {
            // Sits between the cancellation catch and the general GetCredentialException catch
            // because both are subclasses of it; moved below it, this case would be reported as
            // GET_CREDENTIAL_FAILED. A null library message falls back to a fixed text.
            throw CredentialManagerException(
                code = "NO_CREDENTIAL",
                message = error.message ?: "No credential found",
            )
        } catch (error: GetCredentialException) {
            throw CredentialManagerException(
                code = "GET_CREDENTIAL_FAILED",
                message = error.message,
                details = error.type,
            )
        }
    }

    /**
     * Requires API 34 and queries the providers without showing UI, reporting which kinds of
     * results exist.
     */
    suspend fun prepareGetCredential(
        options: GetCredentialOptionsRequest,
    ): PrepareGetCredentialResult {
        requireApi34("prepareGetCredential")

        // Each call claims a new token and drops any earlier prepared response, so a stale one is
        // never consumed after a new prepare starts. Example: call A takes token 1, then call B
        // starts and takes 2; when A's await returns, 1 != 2, so A throws
        // PREPARE_GET_CREDENTIAL_CANCELED and only B's response is stored.
        val currentToken = prepareGetCredentialToken + 1
        prepareGetCredentialToken = currentToken
        preparedGetCredentialResponse = null

        try {
            val response = credentialManager.prepareGetCredential(
                request = options.toGetRequest(),
            )
            // clearCredentialState also bumps the token, so a prepare still suspended when state
            // is cleared ends cancelled here instead of storing its response.
            if (currentToken != prepareGetCredentialToken) {
                throw cancelled(
                    "PREPARE_GET_CREDENTIAL_CANCELED",
                    "Prepare request was replaced or cleared before it finished.",
                )
            }
            preparedGetCredentialResponse = response

            // Each flag is null when its query throws SecurityException, so that flag reports
            // unknown rather than failing a prepare that already succeeded.
            return PrepareGetCredentialResult(
                hasPasswordCredential = getPasswordCredentialAvailability(response),
                hasPublicKeyCredential = getPublicKeyCredentialAvailability(response),
                hasAuthenticationResults = getAuthenticationResultsAvailability(response),
                hasRemoteResults = getRemoteResultsAvailability(response),
            )
        } catch (error: GetCredentialException) {
            throw CredentialManagerException(
                code = "PREPARE_GET_CREDENTIAL_FAILED",
                message = error.message,
                details = error.type,
            )
        }
    }

    /**
     * Activity is checked before the API level, so a missing activity reports NO_ACTIVITY even on
     * older devices.
     */
    suspend fun getPreparedCredential(activity: Activity?): GetResult {
        if (activity == null) {
            throw noActivity()
        }
        requireApi34("getPreparedCredential")

        val preparedResponse = preparedGetCredentialResponse ?: throw CredentialManagerException(
            code = "NO_PREPARED_CREDENTIAL",
            message = "Call prepareGetCredential before getPreparedCredential.",
        )
        val pendingRequest = preparedResponse.pendingGetCredentialHandle
        // The stored response is cleared before the handle is checked and before the UI runs, so
        // each prepare serves at most one call. A second call without a new prepare fails with
        // NO_PREPARED_CREDENTIAL, even if the first one failed or was cancelled.
        preparedGetCredentialResponse = null
        if (pendingRequest == null) {
            throw CredentialManagerException(
                code = "NO_CREDENTIAL",
                message = "No prepared credentials available.",
            )
        }

        try {
            // Uses the pending handle rather than rebuilding the request, so the options given to
            // prepareGetCredential decide what is offered.
            val response = credentialManager.getCredential(
                context = activity,
                pendingGetCredentialHandle = pendingRequest,
            )
            return response.credential.toGetResult()
        } catch (e: GetCredentialCancellationException) {
            throw cancelled("GET_CREDENTIAL_CANCELED", "User canceled get credential request.")
        } catch (error: NoCredentialException) {
            throw CredentialManagerException(
                code = "NO_CREDENTIAL",
                message = error.message ?: "No credential found",
            )
        } catch (error: GetCredentialException) {
            throw CredentialManagerException(
                code = "GET_CREDENTIAL_FAILED",
                message = error.message,
                details = error.type,
            )
        }
    }

    /**
     * Invalidates any prepare in flight and any stored prepared response before asking the library
     * to clear state, so both are discarded even if the clear call then fails.
     */
    suspend fun clearCredentialState() {
        prepareGetCredentialToken += 1
        preparedGetCredentialResponse = null

        try {
            credentialManager.clearCredentialState(ClearCredentialStateRequest())
        } catch (error: ClearCredentialException) {
            throw CredentialManagerException(
                code = "CLEAR_CREDENTIAL_STATE_FAILED",
                message = error.message,
                details = error.type,
            )
        }
    }

    /**
     * Created once from the constructor's context and shared by all calls.
     */
    private val credentialManager = CredentialManager.create(context)

    /**
     * Only ever increases; prepareGetCredential compares it to detect a newer prepare or a clear
     * that happened while it was suspended.
     */
    private var prepareGetCredentialToken = 0

    /**
     * Set only by a prepare that finished with its token still current; cleared by each new
     * prepare, each getPreparedCredential and each clear.
     */
    private var preparedGetCredentialResponse: PrepareGetCredentialResponse? = null

    /**
     * Subtypes other than the public-key and password responses map to UNKNOWN with no payload;
     * only the public-key case carries registration JSON.
     */
    private fun CreateCredentialResponse.toCreateResult(): CreateResult =
        when (this) {
            is CreatePublicKeyCredentialResponse -> CreateResult(
                type = CredentialType.PUBLIC_KEY,
                registrationResponseJson = registrationResponseJson,
            )
            is CreatePasswordResponse -> CreateResult(
                type = CredentialType.PASSWORD,
            )
            else -> CreateResult(type = CredentialType.UNKNOWN)
        }

    /**
     * Missing required fields throw INVALID_REQUEST before the library is called, and absent
     * booleans default to false; UNKNOWN is rejected outright.
     */
    private fun CredentialRequest.toCreateRequest(): CreateCredentialRequest =
        when (type) {
            CredentialType.PASSWORD -> CreatePasswordRequest(
                id = id ?: throw invalidRequest("id is required to create a password credential"),
                password = password ?: throw invalidRequest("password is required to create a password credential"),
                origin = origin,
                isAutoSelectAllowed = autoSelectAllowed ?: false,
                preferImmediatelyAvailableCredentials = preferImmediatelyAvailableCredentials ?: false,
            )
            CredentialType.PUBLIC_KEY -> CreatePublicKeyCredentialRequest(
                requestJson = requestJson ?: throw invalidRequest("requestJson is required to create a passkey"),
                clientDataHash = clientDataHash,
                preferImmediatelyAvailableCredentials = preferImmediatelyAvailableCredentials ?: false,
                origin = origin,
            )
            CredentialType.UNKNOWN -> throw invalidRequest("Unsupported credential type")
        }

    /**
     * A non-null allowPassword adds one password option, and each entry in allowPublicKey adds one
     * passkey option. Example: allowPassword null and allowPublicKey an empty list give zero
     * options, which throws here. allowedUserIds becomes a set, so duplicates collapse, and null
     * means an empty set.
     */
    private fun GetCredentialOptionsRequest.toGetRequest(): GetCredentialRequest {
        val credentialOptions = mutableListOf<CredentialOption>()

        allowPassword?.let { options ->
            credentialOptions += GetPasswordOption(
                allowedUserIds = options.allowedUserIds?.toSet() ?: emptySet(),
                isAutoSelectAllowed = options.autoSelectAllowed ?: false,
            )
        }

        allowPublicKey?.forEach { options ->
            credentialOptions += GetPublicKeyCredentialOption(
                requestJson = options.requestJson,
                clientDataHash = options.clientDataHash,
            )
        }

        if (credentialOptions.isEmpty()) {
            throw invalidRequest("At least one credential option must be provided.")
        }

        return GetCredentialRequest(
            credentialOptions = credentialOptions,
            origin = origin,
            preferImmediatelyAvailableCredentials = preferImmediatelyAvailableCredentials ?: false,
        )
    }

    /**
     * Only password results carry id and password, and passkey results carry the authentication
     * response JSON; any other credential type comes back as UNKNOWN with no fields.
     */
    private fun Credential.toGetResult(): GetResult =
        when (this) {
            is PasswordCredential -> GetResult(
                type = CredentialType.PASSWORD,
                id = id,
                password = password,
            )
            is PublicKeyCredential -> GetResult(
                type = CredentialType.PUBLIC_KEY,
                authenticationResponseJson = authenticationResponseJson,
            )
            else -> GetResult(type = CredentialType.UNKNOWN)
        }

    private fun invalidRequest(message: String): CredentialManagerException =
        CredentialManagerException(code = "INVALID_REQUEST", message = message)

    private fun noActivity(): CredentialManagerException =
        CredentialManagerException(
            code = "NO_ACTIVITY",
            message = "Credential Manager requires a foreground activity.",
        )

    /**
     * The code is passed in so that create, get and prepare each keep their own cancellation code;
     * details is set to ErrorDetails(null), whereas the other helpers omit it.
     */
    private fun cancelled(code: String, message: String): CredentialManagerException =
        CredentialManagerException(
            code = code,
            message = message,
            details = ErrorDetails(null),
        )

    private fun requireApi34(operation: String) {
        // UPSIDE_DOWN_CAKE is API 34; lower levels get UNSUPPORTED naming the operation, e.g.
        // "getPreparedCredential requires Android 14 (API 34) or higher."
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            throw CredentialManagerException(
                code = "UNSUPPORTED",
                message = "$operation requires Android 14 (API 34) or higher.",
            )
        }
    }

    private fun getPasswordCredentialAvailability(response: PrepareGetCredentialResponse): Boolean? =
        try {
            // Results are queried by credential type string, and the three helpers below follow
            // the same SecurityException-to-null pattern.
            response.hasCredentialResults(PasswordCredential.TYPE_PASSWORD_CREDENTIAL)
        } catch (e: SecurityException) {
            null
        }

    private fun getPublicKeyCredentialAvailability(response: PrepareGetCredentialResponse): Boolean? =
        try {
            response.hasCredentialResults(PublicKeyCredential.TYPE_PUBLIC_KEY_CREDENTIAL)
        } catch (e: SecurityException) {
            null
        }

    private fun getAuthenticationResultsAvailability(response: PrepareGetCredentialResponse): Boolean? =
        try {
            response.hasAuthenticationResults()
        } catch (e: SecurityException) {
            null
        }

    private fun getRemoteResultsAvailability(response: PrepareGetCredentialResponse): Boolean? =
        try {
            response.hasRemoteResults()
        } catch (e: SecurityException) {
            null
        }
}
