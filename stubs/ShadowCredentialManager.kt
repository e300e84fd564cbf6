// Stand-in, not a defect: on a device a credential provider (a password manager or passkey provider)
// answers the system's credential service; none runs under Robolectric. This Robolectric shadow of the
// framework class android.credentials.CredentialManager answers the five calls that androidx.credentials
// makes, keeping saved passwords and passkeys in memory. Passkeys carry no real cryptography.
package stubs

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.credentials.ClearCredentialStateException
import android.credentials.ClearCredentialStateRequest
import android.credentials.CreateCredentialException
import android.credentials.CreateCredentialRequest
import android.credentials.CreateCredentialResponse
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.CredentialOption
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.credentials.PrepareGetCredentialResponse
import android.credentials.PrepareGetCredentialResponseInternal
import android.os.Bundle
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.GetPasswordOption
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PasswordCredential
import androidx.credentials.PublicKeyCredential
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.util.UUID
import java.util.concurrent.Executor

@Implements(CredentialManager::class)
class ShadowCredentialManager {
    /** A test sets it: the user dismisses the sheet, so create and get answer TYPE_USER_CANCELED. */
    var userDismisses = false

    private class Passkey(val rpId: String, val credentialId: String, val userId: String)

    private val passwords = LinkedHashMap<String, String>()
    private val passkeys = mutableListOf<Passkey>()
    private val preparedRequests = HashMap<PendingIntent, GetCredentialRequest>()

    @Implementation
    protected fun createCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<CreateCredentialResponse, CreateCredentialException>,
    ) {
        /**
         * Unlike the platform, this shows no sheet and ignores cancellationSignal. Dismissal is a
         * test flag, checked before anything is stored.
         */
        if (userDismisses) {
            return executor.execute {
                callback.onError(CreateCredentialException(CreateCredentialException.TYPE_USER_CANCELED, "Dismissed."))
            }
        }
        val data = request.credentialData
        val response = Bundle()
        if (request.type == PasswordCredential.TYPE_PASSWORD_CREDENTIAL) {
            passwords[data.getString(PasswordCredential.BUNDLE_KEY_ID)!!] =
                data.getString(PasswordCredential.BUNDLE_KEY_PASSWORD)!!
        } else {
            val json = JSONObject(data.getString(CreatePublicKeyCredentialRequest.BUNDLE_KEY_REQUEST_JSON)!!)
            val passkey = Passkey(
                rpId = json.getJSONObject("rp").getString("id"),
                credentialId = UUID.randomUUID().toString(),
                userId = json.getJSONObject("user").getString("id"),
            )
            passkeys += passkey
            response.putString(
                CreatePublicKeyCredentialResponse.BUNDLE_KEY_REGISTRATION_RESPONSE_JSON,
                publicKeyJson(passkey, json.getString("challenge")),
            )
        }
        executor.execute { callback.onResult(CreateCredentialResponse(response)) }
    }

    @Implementation
    protected fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        // The first option with a match is answered at once, whereas the platform lets the user
        // pick among all matching credentials. cancellationSignal is ignored.
        val credential = request.credentialOptions.firstNotNullOfOrNull(::find)
        executor.execute {
            when {
                userDismisses -> callback.onError(GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "Dismissed."))
                credential == null -> callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No saved credential matches."))
                else -> callback.onResult(GetCredentialResponse(credential))
            }
        }
    }

    /** Answers as [getCredential] would for the request that was prepared for [handle]. */
    @Implementation
    protected fun getCredential(
        context: Context,
        handle: PrepareGetCredentialResponse.PendingGetCredentialHandle,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val request = preparedRequests.getValue(ReflectionHelpers.getField(handle, "mPendingIntent"))
        getCredential(context, request, cancellationSignal, executor, callback)
    }

    /** Its result types are those that a get would find; the query permission decides if they can be read. */
    @Implementation
    protected fun prepareGetCredential(
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<PrepareGetCredentialResponse, GetCredentialException>,
    ) {
        val application = RuntimeEnvironment.getApplication()
        val pendingIntent =
            PendingIntent.getActivity(application, preparedRequests.size, Intent(), PendingIntent.FLAG_IMMUTABLE)
        preparedRequests[pendingIntent] = request
        val hasQueryApiPermission = application.checkSelfPermission(
            "android.permission.CREDENTIAL_MANAGER_QUERY_CANDIDATE_CREDENTIALS",
        ) == PackageManager.PERMISSION_GRANTED
        val resultTypes = request.credentialOptions.mapNotNull { find(it)?.type }.toSet()
        val response = ReflectionHelpers.callConstructor(
            PrepareGetCredentialResponse::class.java,
            ClassParameter.from(
                PrepareGetCredentialResponseInternal::class.java,
                PrepareGetCredentialResponseInternal(hasQueryApiPermission, resultTypes, false, false, pendingIntent),
            ),
            ClassParameter.from(Class.forName("android.credentials.CredentialManager\$GetCredentialTransportPendingUseCase"), null),
        )
        executor.execute { callback.onResult(response) }
    }

    @Implementation
    protected fun clearCredentialState(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<Void, ClearCredentialStateException>,
    ) {
        // This always reports success and ignores the request, whereas the platform asks every
        // credential provider to clear the app's sign-in state. Saved passwords, passkeys and
        // prepared requests all stay.
        executor.execute { callback.onResult(null) }
    }

    /** A saved password whose id is allowed (any, when none is named), or a passkey for the rpId. */
    private fun find(option: CredentialOption): Credential? {
        val data = option.credentialRetrievalData
        val result = Bundle()
        if (option.type == PasswordCredential.TYPE_PASSWORD_CREDENTIAL) {
            val allowed = data.getStringArrayList(GetPasswordOption.BUNDLE_KEY_ALLOWED_USER_IDS).orEmpty()
            val (id, password) = passwords.entries.firstOrNull { allowed.isEmpty() || it.key in allowed } ?: return null
            result.putString(PasswordCredential.BUNDLE_KEY_ID, id)
            result.putString(PasswordCredential.BUNDLE_KEY_PASSWORD, password)
        } else {
            val json = JSONObject(data.getString(GetPublicKeyCredentialOption.BUNDLE_KEY_REQUEST_JSON)!!)
            val passkey = passkeys.firstOrNull { it.rpId == json.getString("rpId") } ?: return null
            result.putString(
                PublicKeyCredential.BUNDLE_KEY_AUTHENTICATION_RESPONSE_JSON,
                publicKeyJson(passkey, json.getString("challenge")),
            )
        }
        return Credential(option.type, result)
    }

    /** WebAuthn response JSON with the passkey's ids and the challenge back. */
    private fun publicKeyJson(passkey: Passkey, challenge: String): String =
        JSONObject()
            .put("id", passkey.credentialId)
            .put("rawId", passkey.credentialId)
            .put("type", "public-key")
            .put("response", JSONObject().put("challenge", challenge).put("userHandle", passkey.userId))
            .toString()
}
