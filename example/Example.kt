// The example, not a test: it does the host app's part (Robolectric gives it an Activity) and prints what each
// CredentialHelper job returns, as answered by the credential-service stand-in in stubs/. See README.md.
package unnamed

import android.app.Activity
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() = runBlocking {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Without this permission, prepareGetCredential cannot read availability and returns null
        // for all four flags instead of true or false.
        shadowOf(activity.application)
            .grantPermissions("android.permission.CREDENTIAL_MANAGER_QUERY_CANDIDATE_CREDENTIALS")
        val helper = CredentialHelper(activity)

        println(helper.createCredential(activity, CredentialRequest(CredentialType.PASSWORD, id = "ada", password = "s3cret")))
        val passkey = """{"rp":{"id":"example.com","name":"Example"},"user":{"id":"YWRh","name":"ada"},"challenge":"Y3JlYXRl"}"""
        // The passkey is stored under rp.id "example.com" and user.id, and its registration JSON
        // echoes the challenge back.
        println(helper.createCredential(activity, CredentialRequest(CredentialType.PUBLIC_KEY, requestJson = passkey)))

        val password = GetCredentialOptionsRequest(allowPassword = GetCredentialOptionsRequest.PasswordOptions())
        println(helper.getCredential(activity, password))
        val signIn = """{"rpId":"example.com","challenge":"Z2V0"}"""
        // This sign-in finds the passkey created above only because its rpId matches that rp.id.
        println(helper.getCredential(activity, GetCredentialOptionsRequest(allowPublicKey = listOf(GetCredentialOptionsRequest.PublicKeyOptions(signIn)))))

        // Preparing must come first. The following take uses up the prepared request, so a second
        // take would fail with NO_PREPARED_CREDENTIAL.
        println(helper.prepareGetCredential(password))
        println(helper.getPreparedCredential(activity))
        // This clear also discards any prepared request still waiting.
        helper.clearCredentialState()
        println("clearCredentialState: done")
    }
}
