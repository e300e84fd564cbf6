/*
 * Runs CredentialHelper end to end under Robolectric, with ShadowCredentialManager answering each
 * platform call in memory. JUnit builds a new instance for each test, so every test gets its own
 * Activity and helper. Failures are checked by their code string through failure(). The query
 * permission is granted only in tests that assert true or false availability, because without it
 * the prepared flags are null.
 */
package unnamed

import android.app.Activity
import android.os.Build
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import stubs.ShadowCredentialManager

@RunWith(RobolectricTestRunner::class)
class CredentialHelperTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val helper = CredentialHelper(activity)

    private val savePassword = CredentialRequest(CredentialType.PASSWORD, id = "ada", password = "s3cret")
    private val getPassword = GetCredentialOptionsRequest(GetCredentialOptionsRequest.PasswordOptions())

    /**
     * assertThrows takes a plain lambda, so the suspend block runs inside its own runBlocking. The
     * caught exception is returned so a test can read code and details.
     */
    private fun failure(block: suspend () -> Unit): CredentialManagerException =
        assertThrows(CredentialManagerException::class.java) { runBlocking { block() } }

    private fun grantQueryPermission() = shadowOf(activity.application)
        .grantPermissions("android.permission.CREDENTIAL_MANAGER_QUERY_CANDIDATE_CREDENTIALS")

    @Test
    fun savesAndGetsPassword() = runBlocking {
        // A password save carries no registration JSON, so the result equals one that holds only
        // the type.
        assertEquals(CreateResult(CredentialType.PASSWORD), helper.createCredential(activity, savePassword))
        assertEquals(GetResult(CredentialType.PASSWORD, "ada", "s3cret"), helper.getCredential(activity, getPassword))
    }

    @Test
    fun createsAndGetsPasskey() = runBlocking {
        // The shadow reads rp.id, user.id and challenge from this JSON and gives the passkey a
        // fresh random id. The later get must return that same id.
        val create = """{"rp":{"id":"example.com","name":"Example"},"user":{"id":"dTE","name":"ada"},"challenge":"YzE"}"""
        val registration = JSONObject(
            helper.createCredential(activity, CredentialRequest(CredentialType.PUBLIC_KEY, requestJson = create))
                .registrationResponseJson!!,
        )
        assertEquals("public-key", registration.getString("type"))

        val get = GetCredentialOptionsRequest(
            allowPublicKey = listOf(GetCredentialOptionsRequest.PublicKeyOptions("""{"rpId":"example.com","challenge":"YzI"}""")),
        )
        val result = helper.getCredential(activity, get)
        assertEquals(CredentialType.PUBLIC_KEY, result.type)
        val authentication = JSONObject(result.authenticationResponseJson!!)
        // The rpId "example.com" matches the created rp.id, so the get finds the same passkey. Its
        // response carries the new challenge "YzI", not the creation challenge.
        assertEquals(registration.getString("id"), authentication.getString("id"))
        assertEquals("YzI", authentication.getJSONObject("response").getString("challenge"))
    }

    @Test
    fun preparedCredentialIsTakenOnce() = runBlocking {
        helper.createCredential(activity, savePassword)
        grantQueryPermission()
        // The password is saved and readable, so its flag is true. No passkey option was asked
        // for, so that flag is false, and the shadow always reports no authentication or remote
        // results.
        assertEquals(PrepareGetCredentialResult(true, false, false, false), helper.prepareGetCredential(getPassword))
        assertEquals("s3cret", helper.getPreparedCredential(activity).password)
        // The prepared request is used up by the first take.
        assertEquals("NO_PREPARED_CREDENTIAL", failure { helper.getPreparedCredential(activity) }.code)
    }

    @Test
    fun clearDiscardsPreparedCredential() = runBlocking {
        // No permission is needed here. Clearing drops the prepared request whatever it found.
        helper.prepareGetCredential(getPassword)
        helper.clearCredentialState()
        assertEquals("NO_PREPARED_CREDENTIAL", failure { helper.getPreparedCredential(activity) }.code)
    }

    @Test
    fun availabilityIsNullWithoutQueryPermission() = runBlocking {
        // With no permission the flags are null, meaning unknown, not false, even though nothing
        // was saved.
        assertEquals(PrepareGetCredentialResult(null, null, null, null), helper.prepareGetCredential(getPassword))
    }

    @Test
    fun checksRequestBeforeAnyPlatformCall() {
        // This is not wrapped in runBlocking, because failure() runs its own.
        assertEquals("NO_ACTIVITY", failure { helper.createCredential(null, savePassword) }.code)
        assertEquals("NO_ACTIVITY", failure { helper.getCredential(null, getPassword) }.code)
        // The three cases are a password without an id, a passkey without requestJson, and the
        // UNKNOWN type.
        val invalid = listOf(
            CredentialRequest(CredentialType.PASSWORD, password = "s3cret"),
            CredentialRequest(CredentialType.PUBLIC_KEY),
            CredentialRequest(CredentialType.UNKNOWN, id = "ada", password = "s3cret"),
        )
        for (request in invalid) {
            assertEquals("INVALID_REQUEST", failure { helper.createCredential(activity, request) }.code)
        }
        // An empty passkey list with no password option counts as no option at all.
        val noOption = GetCredentialOptionsRequest(allowPublicKey = emptyList())
        assertEquals("INVALID_REQUEST", failure { helper.getCredential(activity, noOption) }.code)
    }

    @Test
    fun noCredentialWhenNoSavedIdIsAllowed() = runBlocking {
        helper.createCredential(activity, savePassword)
        // The positional argument is allowedUserIds, so only "bob" may match, while only "ada" was
        // saved.
        val other = GetCredentialOptionsRequest(GetCredentialOptionsRequest.PasswordOptions(listOf("bob")))
        assertEquals("NO_CREDENTIAL", failure { helper.getCredential(activity, other) }.code)
        grantQueryPermission()
        // The result is false, not null, because the permission is granted and the check ran but
        // nothing matched.
        assertEquals(false, helper.prepareGetCredential(other).hasPasswordCredential)
        // Prepare still kept a request, so the take reaches the platform and fails with
        // NO_CREDENTIAL rather than NO_PREPARED_CREDENTIAL.
        assertEquals("NO_CREDENTIAL", failure { helper.getPreparedCredential(activity) }.code)
    }

    @Test
    fun dismissalIsCancellationWithEmptyDetails() {
        // The shadow is taken from the "credential" system service. Its flag makes both create and
        // get answer as a user cancellation.
        Shadow.extract<ShadowCredentialManager>(activity.getSystemService("credential")).userDismisses = true
        val create = failure { helper.createCredential(activity, savePassword) }
        val get = failure { helper.getCredential(activity, getPassword) }
        // A cancellation gets its own code, and its details are ErrorDetails with a null type.
        assertEquals("CREATE_CREDENTIAL_CANCELED" to ErrorDetails(null), create.code to create.details)
        assertEquals("GET_CREDENTIAL_CANCELED" to ErrorDetails(null), get.code to get.details)
    }

    @Test
    fun preparedFlowNeedsApi34AndActivity() {
        // Nothing has been prepared yet, so the take fails before any version check.
        assertEquals("NO_PREPARED_CREDENTIAL", failure { helper.getPreparedCredential(activity) }.code)
        val sdk = Build.VERSION.SDK_INT
        // TIRAMISU is API 33, which is below what the prepared flow accepts, so prepare fails with
        // UNSUPPORTED.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.TIRAMISU)
        try {
            assertEquals("UNSUPPORTED", failure { helper.prepareGetCredential(getPassword) }.code)
            // A null activity is reported as NO_ACTIVITY here, not as UNSUPPORTED.
            assertEquals("NO_ACTIVITY", failure { helper.getPreparedCredential(null) }.code)
        } finally {
            // SDK_INT is restored in finally, so a failed assertion still puts it back.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}
