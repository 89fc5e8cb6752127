/*
 * Runs demo-crm record operations in a fixed sequence. execute resolves the credential, picks a
 * scenario and builds a relative request carrying auth, correlation and scenario headers. It sends
 * the request through the injected SafeHttpClient, and mapResponse turns the outcome into a
 * ConnectorOperationResult. The class keeps no mutable state. Its only effects are the evidence
 * and usage records written to the context. Non-2xx statuses and exceptions from the client become
 * failure results instead of propagating.
 */
package app.host.module.connector

import app.shared.domain.CapabilityError
import app.shared.domain.CloudCredential
import app.shared.domain.OperationStatus

/**
 * Dev reference connector for the synthetic `demo-crm` provider. Path and headers are
 * constructed here. Behaviour is selected by the `scenario` input.
 *
 * The HTTP layer is an injectable [SafeHttpClient]; the default is the synthetic safe
 * client.
 */
class DevReferenceConnector(
    private val http: SafeHttpClient = SyntheticSafeHttpClient { request -> DevReferenceProvider.respond(request) },
) : ModuleConnector {
    // Same literal as the trusted-base header value sent with every request.
    override val moduleKey: String = "demo-crm"

    override suspend fun execute(
        context: ConnectorExecutionContext,
        input: Map<String, String>,
    ): ConnectorOperationResult {
        // A missing credential returns before a scenario is picked or any evidence is recorded, so
        // that attempt leaves no summary and makes no request.
        val credential = context.credentialAccessor.resolve()
            ?: return ConnectorOperationResult(
                status = OperationStatus.FAILED,
                error = CapabilityError.PROVIDER_AUTH_EXPIRED,
                message = "credential unavailable for connection",
            )

        val scenario = resolveScenario(context.operationKey, input)
        // Written before the HTTP call, so the summary exists even when the call later throws or
        // times out.
        context.evidence.recordSummary("demo-crm ${context.operationKey} scenario=$scenario")

        val path = "/api/records"
        // Only the exact key records.write sends POST; every other operation key, including
        // unknown ones, becomes a GET.
        val method = if (context.operationKey == "records.write") "POST" else "GET"
        val safeHeaders = buildSafeHeaders(credential, context)
        // The whole input map is encoded, scenario entry included. For example, scenario=TIMEOUT
        // and id=7 give {"scenario":"TIMEOUT","id":"7"}, and an empty map gives {}.
        val body = if (method == "POST") encodeBody(input) else null
        val request = SafeHttpRequest(
            method = method,
            relativePath = path,
            headers = safeHeaders + mapOf(
                "x-colter-trusted-base" to "demo-crm",
                "x-colter-scenario" to scenario.name,
            ),
            body = body,
            timeoutMillis = 5_000,
        )

        val response: SafeHttpResponse = try {
            http.execute(request)
        } catch (t: Throwable) {
            return ConnectorOperationResult(
                status = OperationStatus.FAILED,
                error = CapabilityError.PROVIDER_UNAVAILABLE,
                message = "connector HTTP failure: ${t.message}",
            )
        }
        return mapResponse(response, context, scenario)
    }

    private fun buildSafeHeaders(
        credential: CloudCredential,
        context: ConnectorExecutionContext,
    ): Map<String, String> {
        // Takes the first non-null of accessToken, apiKey and bearerToken, else a fixed literal,
        // so the Authorization header is always present.
        val token = credential.accessToken ?: credential.apiKey ?: credential.bearerToken ?: "demo-token"
        return mapOf(
            "Authorization" to "Bearer $token",
            "X-Correlation-Id" to context.correlationId,
        )
    }

    private fun encodeBody(input: Map<String, String>): String =
        input.entries.joinToString(",", prefix = "{", postfix = "}") { "\"${it.key}\":\"${it.value}\"" }

    private fun mapResponse(
        response: SafeHttpResponse,
        context: ConnectorExecutionContext,
        scenario: DevProviderScenario,
    ): ConnectorOperationResult {
        return when {
            // Checked first, so a TIMEOUT scenario wins even when the response status is 200.
            response.timedOut || scenario == DevProviderScenario.TIMEOUT -> {
                // write timeout => outcome unknown (never assume success).
                val isWrite = context.operationKey == "records.write"
                ConnectorOperationResult(
                    status = if (isWrite) OperationStatus.OUTCOME_UNKNOWN else OperationStatus.FAILED,
                    error = CapabilityError.PROVIDER_TIMEOUT,
                    message = "provider timed out",
                )
            }
            response.status in 200..299 -> {
                val page = DevReferenceProvider.parsePage(response.body, scenario)
                // Usage is counted per returned item, so an empty page records 0.
                context.usageCollector.record("OPERATION", page.items.size.toLong())
                // One evidence ref per item, built from the first eight correlation-id characters
                // and the index. For example, id abcdef123456 with two items gives
                // demo-record-abcdef12-0 and -1; a shorter id is used whole.
                page.items.forEachIndexed { idx, _ ->
                    context.evidence.recordProviderEntityRef(
                        safeRef = "demo-record-${context.correlationId.take(8)}-$idx",
                    )
                }
                // The capability key is RECORD_READ for writes as well as reads.
                ConnectorOperationResult(
                    status = OperationStatus.SUCCEEDED,
                    page = page,
                    itemCount = page.items.size.toLong(),
                    capabilityKey = "RECORD_READ",
                )
            }
            // Only 429 carries a retry hint, a fixed five seconds.
            response.status == 429 ->
                ConnectorOperationResult(
                    status = OperationStatus.FAILED,
                    error = CapabilityError.PROVIDER_RATE_LIMITED,
                    message = "provider rate limited",
                    retryAfterMillis = 5_000,
                )
            response.status == 401 ->
                ConnectorOperationResult(
                    status = OperationStatus.FAILED,
                    error = CapabilityError.PROVIDER_AUTH_EXPIRED,
                    message = "provider credential expired",
                )
            response.status == 403 ->
                ConnectorOperationResult(
                    status = OperationStatus.FAILED,
                    error = CapabilityError.PROVIDER_FORBIDDEN,
                    message = "provider forbids this operation",
                )
            response.status == 404 ->
                ConnectorOperationResult(
                    status = OperationStatus.FAILED,
                    error = CapabilityError.PROVIDER_NOT_FOUND,
                    message = "provider resource not found",
                )
            response.status == 400 ->
                ConnectorOperationResult(
                    status = OperationStatus.FAILED,
                    error = CapabilityError.INVALID_INPUT,
                    message = "provider rejected input",
                )
            response.status == 409 ->
                ConnectorOperationResult(
                    status = OperationStatus.FAILED,
                    error = CapabilityError.PROVIDER_CONFLICT,
                    message = "provider conflict",
                )
            // Only exactly 500 maps to unavailable; 502 or 503 fall through to INTERNAL_ERROR.
            response.status == 500 ->
                ConnectorOperationResult(
                    status = OperationStatus.FAILED,
                    error = CapabilityError.PROVIDER_UNAVAILABLE,
                    message = "provider server error",
                )
            else ->
                ConnectorOperationResult(
                    status = OperationStatus.FAILED,
                    error = CapabilityError.INTERNAL_ERROR,
                    message = "unexpected provider status ${response.status}",
                )
        }
    }

    /**
     * Picks the scenario: an explicit `scenario` input wins; an unknown name falls back
     * to the default, READ_OK for reads and WRITE_OK for writes.
     */
    private fun resolveScenario(operationKey: String, input: Map<String, String>): DevProviderScenario {
        val requested = input["scenario"]
        if (requested != null) {
            // valueOf is case-sensitive and throws on unknown names, and runCatching turns that
            // into the default. For example, TIMEOUT selects TIMEOUT, while timeout or bogus fall
            // back to WRITE_OK for records.write and READ_OK otherwise.
            return runCatching { DevProviderScenario.valueOf(requested) }.getOrDefault(defaultScenario(operationKey))
        }
        return defaultScenario(operationKey)
    }

    // Uses the same records.write test as the method choice in execute, so every POST defaults to
    // WRITE_OK.
    private fun defaultScenario(operationKey: String): DevProviderScenario = when (operationKey) {
        "records.write" -> DevProviderScenario.WRITE_OK
        else -> DevProviderScenario.READ_OK
    }
}
