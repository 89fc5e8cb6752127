/*
 * Declares the contract between the host and module connectors. ConnectorRegistry finds a
 * connector by module key. The host passes a ConnectorExecutionContext holding credential access,
 * an HTTP client and the evidence and usage collectors, and the connector answers with a
 * ConnectorOperationResult. SafeHttpClient is the HTTP route in that context, and
 * SyntheticSafeHttpClient serves it from a function in process.
 */
package app.host.module.connector

import app.shared.domain.CapabilityError
import app.shared.domain.CloudCredential
import app.shared.domain.ConnectionExecutionMode
import app.shared.domain.Id
import app.shared.domain.OperationStatus
import app.shared.domain.ProviderRuntimeContext
import app.shared.domain.ResultPage
import app.shared.domain.TenantId

import kotlinx.datetime.Instant

/** A module's provider connector: runs one capability against the provider. */
interface ModuleConnector {
    val moduleKey: String

    suspend fun execute(context: ConnectorExecutionContext, input: Map<String, String>): ConnectorOperationResult
}

/** The connectors the host knows, by module key. */
class ConnectorRegistry(connectors: List<ModuleConnector> = listOf(DevReferenceConnector())) {
    /**
     * If two connectors share a module key, the later one in the list wins; by default only
     * DevReferenceConnector is registered.
     */
    private val byKey = connectors.associateBy { it.moduleKey }

    /**
     * Returns null when no connector has the key.
     */
    fun connectorFor(moduleKey: String): ModuleConnector? = byKey[moduleKey]
}

/** Hands the connector its credential, only for the execution it was built for. */
fun interface CredentialAccessor {
    fun resolve(): CloudCredential?
}

/** Collects the evidence a connector reports. */
interface EvidenceCollector {
    fun recordProviderEntityRef(safeRef: String)

    fun recordSummary(summary: String)
}

/** Collects the usage a connector reports. */
fun interface UsageCollector {
    fun record(unitType: String, units: Long)
}

/** Everything one connector execution may use. */
data class ConnectorExecutionContext(
    val tenantId: TenantId,
    val moduleId: Id,
    val connectionId: Id,
    val callerId: String,
    val operationKey: String,
    val capabilityKey: String,
    val correlationId: String,
    val executionMode: ConnectionExecutionMode,
    val deadline: Instant,
    val credentialAccessor: CredentialAccessor,
    val httpClient: SafeHttpClient,
    val evidence: EvidenceCollector,
    val usageCollector: UsageCollector,
    val providerIdentity: String,
    val connectionEnvironment: String,
    val runtimeContext: ProviderRuntimeContext,
)

/** Outcome of one connector execution. */
data class ConnectorOperationResult(
    val status: OperationStatus,
    val error: CapabilityError? = null,
    val message: String? = null,
    val retryAfterMillis: Long? = null,
    val page: ResultPage = ResultPage(emptyList()),
    val itemCount: Long = 0,
    val capabilityKey: String? = null,
)

/** The only HTTP path a connector has to its provider. */
interface SafeHttpClient {
    /**
     * A response with status 0 and timedOut set means no reply arrived, as in
     * DevReferenceProvider's TIMEOUT scenario.
     */
    suspend fun execute(request: SafeHttpRequest): SafeHttpResponse
}

/** A request relative to a trusted base, chosen by its `x-colter-trusted-base` header. */
data class SafeHttpRequest(
    val method: String,
    val relativePath: String,
    val headers: Map<String, String> = emptyMap(),
    val body: String? = null,
    val timeoutMillis: Long = 30_000,
    val trustedBaseOverrideUrl: String? = null,
)

/** A provider response; status 0 means no response was received. */
data class SafeHttpResponse(
    val status: Int,
    val headers: Map<String, String>,
    val body: String,
    val timedOut: Boolean = false,
)

/** A [SafeHttpClient] answered in process, with no network. */
class SyntheticSafeHttpClient(
    private val handler: (SafeHttpRequest) -> SafeHttpResponse,
) : SafeHttpClient {
    /**
     * Calls the handler directly, with no network and no suspension; for example, passing
     * DevReferenceProvider::respond serves the demo provider.
     */
    override suspend fun execute(request: SafeHttpRequest): SafeHttpResponse = handler(request)
}
