/*
 * Tracks whether the signed-in account holds a verified, current licence, moving between
 * SIGNED_OUT, UNLICENSED and VALID. Sign-in binds an account, a workspace and a device. The
 * control plane's key must be installed before cacheFetchedLicense can verify anything, and only a
 * licence that passes signature, key id, binding and expiry checks sets VALID. Expiry is checked
 * again lazily in currentState. Every public method is synchronized on the gate.
 */
package app.host.license

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * Holds the commercial licence state of the signed-in account. A licence is a string
 * `<base64url payload>.<base64url Ed25519 signature>` fetched from the control plane; it counts only
 * when its signature verifies against the control plane's installed public key, its key id matches
 * that key, it is bound to the signed-in account, personal workspace and device, and it has not
 * expired. Anything else leaves the gate [LicenseState.UNLICENSED].
 */
class CommercialGate(
    private val clockMillis: () -> Long = System::currentTimeMillis,
) {
    private var binding: LicenseBinding? = null
    /**
     * Holds the key id with its key. It is kept across sign-out and sign-in and is replaced by the
     * next successful install.
     */
    private var publicKey: Pair<String, PublicKey>? = null
    private var state = CommercialGateState(LicenseState.SIGNED_OUT)

    /** Binds the gate to [binding]; a different binding drops any licence held for the last one. */
    @Synchronized
    fun onSignedIn(binding: LicenseBinding) {
        // Signing in again with the same binding keeps a VALID licence; any other binding resets
        // the gate to UNLICENSED and drops the claims.
        if (this.binding == binding && state.state != LicenseState.SIGNED_OUT) return
        this.binding = binding
        state = CommercialGateState(LicenseState.UNLICENSED)
    }

    /** Drops the binding and any licence. */
    @Synchronized
    fun onSignedOut() {
        binding = null
        state = CommercialGateState(LicenseState.SIGNED_OUT)
    }

    /** The current state; a licence past its expiry is reported as [LicenseState.UNLICENSED]. */
    @Synchronized
    fun currentState(): CommercialGateState {
        val claims = state.claims
        // An expiry at or before now counts as expired, matching the strict > check in verify. The
        // state is rewritten, so later calls no longer see the claims either.
        if (state.state == LicenseState.VALID && claims != null && claims.expiresAtMillis <= clockMillis()) {
            state = CommercialGateState(LicenseState.UNLICENSED)
        }
        return state
    }

    /**
     * Installs the control plane's licence key ([publicKeyBase64]: a base64 X.509 Ed25519 key).
     * Refused (false) when [environment] does not take its key from the control plane or the key
     * does not decode.
     */
    @Synchronized
    fun installControlPlanePublicKey(
        environment: LicenseRuntimeEnvironment,
        keyId: String,
        publicKeyBase64: String,
    ): Boolean {
        // A blank keyId is refused as well. The key uses the standard Base64 alphabet, not the
        // URL-safe one that licences use.
        if (!environment.fetchesControlPlanePublicKey || keyId.isBlank()) return false
        // runCatching turns both bad Base64 and an invalid key spec into a false return, and any
        // earlier key stays in place.
        val key = runCatching {
            KeyFactory.getInstance("Ed25519")
                .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyBase64.trim())))
        }.getOrNull() ?: return false
        publicKey = keyId to key
        return true
    }

    /** Verifies [license] and, when it holds for the bound account, makes the gate VALID. */
    @Synchronized
    fun cacheFetchedLicense(license: String) {
        // With no binding the licence is ignored and the state is not touched. Otherwise a failing
        // licence replaces even a VALID one with UNLICENSED.
        val bound = binding ?: return
        val claims = verify(license, bound)
        state = if (claims != null) {
            CommercialGateState(LicenseState.VALID, claims)
        } else {
            CommercialGateState(LicenseState.UNLICENSED)
        }
    }

    /**
     * Any exception inside, whether from Base64, from JSON or from a missing or mistyped claim,
     * becomes null. The early returns leave verify itself, because runCatching is inline.
     */
    private fun verify(license: String, bound: LicenseBinding): LicenseClaims? = runCatching {
        val (keyId, key) = publicKey ?: return null
        val parts = license.trim().split('.')
        if (parts.size != 2) return null
        val payload = Base64.getUrlDecoder().decode(parts[0])
        val signature = Base64.getUrlDecoder().decode(parts[1])
        val verifier = Signature.getInstance("Ed25519")
        verifier.initVerify(key)
        verifier.update(payload)
        // The signature covers the raw payload bytes, and the JSON is parsed only after the
        // signature verifies.
        if (!verifier.verify(signature)) return null
        val body = json.parseToJsonElement(payload.toString(Charsets.UTF_8)).jsonObject
        fun text(name: String) = body.getValue(name).jsonPrimitive.content
        if (text("keyId") != keyId) return null
        val claims = LicenseClaims(
            accountId = text("accountId"),
            tenantId = text("tenantId"),
            deviceId = text("deviceId"),
            planKey = text("planKey"),
            moduleKeys = body.getValue("moduleKeys").jsonArray.map { it.jsonPrimitive.content }.toSet(),
            expiresAtMillis = body.getValue("expiresAtMillis").jsonPrimitive.long,
        )
        // tenantId must equal the binding's personalWorkspaceId, and an expiresAtMillis equal to
        // now already fails.
        claims.takeIf {
            it.accountId == bound.accountId &&
                it.tenantId == bound.personalWorkspaceId &&
                it.deviceId == bound.deviceId &&
                it.expiresAtMillis > clockMillis()
        }
    }.getOrNull()

    private companion object {
        val json = Json { ignoreUnknownKeys = true }
    }
}
