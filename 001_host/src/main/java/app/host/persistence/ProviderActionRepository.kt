package app.host.persistence

/** Records of provider management actions (provider_management_action), keyed by a storage key. */
interface ProviderActionRepository {
    /** Marks the credential removal of the action stored under [storageKey] as done. */
    fun completeProviderCredentialRemoval(storageKey: String, credentialRef: String)
}
