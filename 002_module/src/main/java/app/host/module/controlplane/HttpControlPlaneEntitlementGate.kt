/*
 * Acts as a client-side gate that forwards entitlement checks, commercial authorization, usage
 * events and call-admission steps to a remote control plane as JSON POSTs. Each public entry point
 * resolves three things in a fixed order: the principal binding, a non-blank bearer token and the
 * session-anchor headers. If any of them is missing, the entry point returns a denial, or for
 * usage it logs a warning, without making a network call. The blocking entry points wrap private
 * suspend functions in runBlocking. Those functions turn transport errors, non-2xx statuses,
 * unreadable bodies and responses that do not echo the request back into denials. The instance
 * keeps only its configuration and the HTTP client those calls share.
 */
package app.host.module.controlplane

import app.shared.contracts.http.CommercialAuthorizationEvaluateRequest
import app.shared.contracts.http.CommercialAuthorizationEvaluateResponse
import app.shared.contracts.http.CommercialAuthorizationReasonCode
import app.shared.contracts.http.CommercialEnforcementMode
import app.shared.contracts.http.EntitlementGateDecision
import app.shared.contracts.http.EntitlementGateEvaluateRequest
import app.shared.contracts.http.EntitlementGateEvaluateResponse
import app.shared.contracts.http.EntitlementGateUsageRequest
import app.shared.contracts.http.EntitlementGateUsageResponse
import app.shared.contracts.http.OperationsCallAdmissionGateway
import app.shared.contracts.http.OperationsCallRequest
import app.shared.contracts.http.OperationsCallResponse
import app.shared.contracts.http.OperationsCallState
import app.shared.contracts.http.RuntimeCommercialAuthorizationGate
import app.shared.contracts.http.RuntimeEntitlementGate
import app.shared.contracts.http.RuntimeUsageEvent

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.JsonConvertException
import io.ktor.serialization.kotlinx.json.json

import java.io.IOException
import java.util.logging.Logger

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import kotlinx.coroutines.runBlocking

/**
 * Implements three gate interfaces over one HttpClient and one base URL. The three optional
 * providers change what is sent: a tenant resolver, plus session-family and device providers whose
 * values become request headers.
 */
class HttpControlPlaneEntitlementGate(
    baseUrl: String,
    private val bearerTokenProvider: () -> String?,
    private val client: HttpClient = HttpClient(CIO) {
        /**
         * Caps the whole request at 5 s, connecting at 3 s and socket inactivity at 5 s. Every
         * runBlocking caller can therefore be held for about that long before a timeout exception
         * surfaces.
         */
        install(HttpTimeout) {
            requestTimeoutMillis = 5_000
            connectTimeoutMillis = 3_000
            socketTimeoutMillis = 5_000
        }
        install(ContentNegotiation) {
            json(
                Json {
                    // encodeDefaults sends default-valued request fields explicitly.
                    // ignoreUnknownKeys lets typed response decoding skip extra fields. These
                    // settings apply only to client body() decoding, not to the plain Json used in
                    // call admission.
                    encodeDefaults = true
                    ignoreUnknownKeys = true
                },
            )
        }
    },
    private val commercialPrincipalResolver: ((tenantId: String) -> CommercialPrincipalBinding?)? = null,
    private val sessionFamilyIdProvider: (() -> String?)? = null,
    private val deviceIdProvider: (() -> String?)? = null,
) : RuntimeEntitlementGate, RuntimeCommercialAuthorizationGate, OperationsCallAdmissionGateway {
    // Strips whitespace and trailing slashes so appended paths such as
    // "/entitlement-gate/evaluate" never produce "//". For example, a base of "host/api/ " becomes
    // "host/api".
    private val endpointBaseUrl = baseUrl.trim().trimEnd('/')

    // The deny reason names the first precondition that failed: identity, then token, then session
    // anchors. Denials carry the caller's tenantId, while the request body carries the bound
    // tenant and account.
    override fun evaluate(
        tenantId: String,
        accountId: String,
        subjectKey: String,
        correlationId: String,
    ): EntitlementGateDecision {
        val binding = resolvePrincipal(tenantId, accountId)
            ?: return deny(tenantId, subjectKey, correlationId, "CONTROL_PLANE_IDENTITY_UNAVAILABLE")
        // A blank token counts as absent, so an empty string from the provider is treated the same
        // as null.
        val token = bearerTokenProvider()?.takeIf(String::isNotBlank)
            ?: return deny(tenantId, subjectKey, correlationId, "CONTROL_PLANE_UNAUTHENTICATED")
        val sessionAnchors = resolveSessionAnchors()
            ?: return deny(tenantId, subjectKey, correlationId, "CONTROL_PLANE_SESSION_UNAVAILABLE")
        val body = EntitlementGateEvaluateRequest(
            tenantId = binding.tenantId,
            accountId = binding.accountId,
            subjectKey = subjectKey,
            correlationId = correlationId,
        )
        // Blocks the calling thread until the suspend call finishes; every failure inside it comes
        // back as a denial rather than an exception.
        return runBlocking {
            evaluateSuspend(
                tenantId = tenantId,
                subjectKey = subjectKey,
                correlationId = correlationId,
                binding = binding,
                token = token,
                sessionAnchors = sessionAnchors,
                body = body,
            )
        }
    }

    // Follows the same precondition order as evaluate, but every failure path returns the same
    // fixed denial, so the cause cannot be told apart from the response.
    override fun evaluateCommercialAuthorization(
        request: CommercialAuthorizationEvaluateRequest,
    ): CommercialAuthorizationEvaluateResponse {
        val binding = resolvePrincipal(request.tenantId, request.accountId)
            ?: return denyCommercialAuthorization(request)
        val token = bearerTokenProvider()?.takeIf(String::isNotBlank)
            ?: return denyCommercialAuthorization(request)
        val sessionAnchors = resolveSessionAnchors()
            ?: return denyCommercialAuthorization(request)
        // Only a resource tenant equal to the caller's tenant is remapped to the bound tenant. For
        // example, with tenant "t1", resource "t1" and a binding to "b9", the resource becomes
        // "b9"; a resource of "t2" stays "t2".
        val body = request.copy(
            tenantId = binding.tenantId,
            accountId = binding.accountId,
            resourceTenantId = if (request.resourceTenantId == request.tenantId) binding.tenantId else request.resourceTenantId,
        )
        return runBlocking {
            evaluateCommercialAuthorizationSuspend(
                request = request,
                body = body,
                token = token,
                sessionAnchors = sessionAnchors,
            )
        }
    }

    // Convenience overload. The event fields that are not passed keep the RuntimeUsageEvent
    // defaults before the event takes the same path as the event overload.
    override fun recordUsage(
        tenantId: String,
        accountId: String,
        meter: String,
        quantity: Double,
        objectiveId: String?,
        correlationId: String,
    ) {
        recordUsage(
            event = RuntimeUsageEvent(
                tenantId = tenantId,
                accountId = accountId,
                meter = meter,
                quantity = quantity,
                objectiveId = objectiveId,
                correlationId = correlationId,
            ),
        )
    }

    // Fire-and-forget: failures are logged as warnings and the method returns normally. There is
    // no retry, and the caller cannot see whether the event was recorded.
    override fun recordUsage(event: RuntimeUsageEvent) {
        val binding = resolvePrincipal(event.tenantId, event.accountId)
        if (binding == null) {
            logUsageForwardingFailure("control-plane identity mapping is unavailable")
            return
        }
        val token = bearerTokenProvider()?.takeIf(String::isNotBlank)
        if (token == null) {
            logUsageForwardingFailure("control-plane authentication is unavailable")
            return
        }
        val sessionAnchors = resolveSessionAnchors()
        if (sessionAnchors == null) {
            logUsageForwardingFailure("control-plane session anchors are unavailable")
            return
        }
        // Copies every event field except tenant and account, which come from the binding so the
        // control plane sees its own identity mapping.
        val body = EntitlementGateUsageRequest(
            tenantId = binding.tenantId,
            accountId = binding.accountId,
            meter = event.meter,
            quantity = event.quantity,
            objectiveId = event.objectiveId,
            correlationId = event.correlationId,
            sourceOperationId = event.sourceOperationId,
            connectionRef = event.connectionRef,
            idempotencyKey = event.idempotencyKey,
            agentId = event.agentId,
            executiveId = event.executiveId,
            productKey = event.productKey,
            capabilityKey = event.capabilityKey,
            providerKey = event.providerKey,
            modelId = event.modelId,
            eventType = event.eventType,
            unit = event.unit,
            eventStatus = event.eventStatus,
            estimatedCostMicros = event.estimatedCostMicros,
            currency = event.currency,
            provenance = event.provenance,
            schemaVersion = event.schemaVersion,
        )
        // Only I/O, serialization and illegal-state exceptions are turned into log lines; any
        // other exception thrown inside runBlocking reaches the caller.
        try {
            runBlocking {
                recordUsageSuspend(event, token, sessionAnchors, body)
            }
        } catch (_: IOException) {
            logUsageForwardingFailure("control-plane usage transport is unavailable")
        } catch (_: SerializationException) {
            logUsageForwardingFailure("control-plane usage request is invalid")
        } catch (_: IllegalStateException) {
            logUsageForwardingFailure("control-plane usage transport is unavailable")
        }
    }


    // Sends the usage POST and checks the acknowledgement. Failures are reported by logging rather
    // than by the return value.
    private suspend fun recordUsageSuspend(
        event: RuntimeUsageEvent,
        token: String,
        sessionAnchors: Map<String, String>,
        body: EntitlementGateUsageRequest,
    ) {
        val response = client.preparePost("$endpointBaseUrl/entitlement-gate/usage") {
            contentType(ContentType.Application.Json)
            bearerAuth(token)
            sessionAnchors.forEach { (name, value) -> header(name, value) }
            setBody(body)
        }.execute()
        // A non-2xx status is logged with its code and the body is never read, so error payloads
        // are ignored.
        if (response.status.value !in 200..299) {
            logUsageForwardingFailure("control-plane returned HTTP ${response.status.value}")
            return
        }
        // Each decode failure gives the same log message; a thrown I/O exception is not caught
        // here and reaches the try in recordUsage.
        val accepted = try {
            response.body<EntitlementGateUsageResponse>()
        } catch (_: JsonConvertException) {
            logUsageForwardingFailure("control-plane returned an unreadable usage acknowledgement")
            return
        } catch (_: SerializationException) {
            logUsageForwardingFailure("control-plane returned an unreadable usage acknowledgement")
            return
        } catch (_: IllegalStateException) {
            logUsageForwardingFailure("control-plane returned an unreadable usage acknowledgement")
            return
        }
        // The acknowledgement counts only if it is accepted and echoes the correlationId. When the
        // event carried a non-blank idempotency key, the echoed key must also match. For example,
        // sending key "k1" and getting back null is logged; a blank key skips that comparison.
        if (!accepted.accepted || accepted.correlationId != event.correlationId || (!event.idempotencyKey.isNullOrBlank() && accepted.idempotencyKey != event.idempotencyKey)) {
            logUsageForwardingFailure("control-plane did not acknowledge the submitted usage event")
        }
    }

    // The four admission steps differ only in the path suffix passed as action, which also selects
    // the begin-only rule in the safety check.
    override fun reserveCall(request: OperationsCallRequest): OperationsCallResponse =
        forwardCallAdmission(request, action = "reserve")

    override fun beginCall(request: OperationsCallRequest): OperationsCallResponse =
        forwardCallAdmission(request, action = "begin")

    override fun settleCall(request: OperationsCallRequest): OperationsCallResponse =
        forwardCallAdmission(request, action = "settle")

    override fun releaseUnusedCall(request: OperationsCallRequest): OperationsCallResponse =
        forwardCallAdmission(request, action = "release-unused")

    // Maps every failure to a distinct reason code. A decision that is not a denial can come only
    // from the final toDecision.
    private suspend fun evaluateSuspend(
        tenantId: String,
        subjectKey: String,
        correlationId: String,
        binding: CommercialPrincipalBinding,
        token: String,
        sessionAnchors: Map<String, String>,
        body: EntitlementGateEvaluateRequest,
    ): EntitlementGateDecision {
        // Failures before a response exists, including encoding the request body, are all reported
        // as unreachable.
        val response = try {
            client.preparePost("$endpointBaseUrl/entitlement-gate/evaluate") {
                contentType(ContentType.Application.Json)
                bearerAuth(token)
                sessionAnchors.forEach { (name, value) -> header(name, value) }
                setBody(body)
            }.execute()
        } catch (_: IOException) {
            return deny(tenantId, subjectKey, correlationId, "CONTROL_PLANE_UNREACHABLE")
        } catch (_: SerializationException) {
            return deny(tenantId, subjectKey, correlationId, "CONTROL_PLANE_UNREACHABLE")
        } catch (_: IllegalStateException) {
            return deny(tenantId, subjectKey, correlationId, "CONTROL_PLANE_UNREACHABLE")
        }

        // The body of a non-2xx response is not read; only the status code chooses the reason.
        if (response.status.value !in 200..299) {
            return denyForStatus(tenantId, subjectKey, correlationId, response.status.value)
        }

        // An I/O error while reading the body still counts as unreachable, while decode problems
        // count as malformed.
        val parsed = try {
            response.body<EntitlementGateEvaluateResponse>()
        } catch (_: IOException) {
            return deny(tenantId, subjectKey, correlationId, "CONTROL_PLANE_UNREACHABLE")
        } catch (_: JsonConvertException) {
            return deny(tenantId, subjectKey, correlationId, "CONTROL_PLANE_MALFORMED")
        } catch (_: SerializationException) {
            return deny(tenantId, subjectKey, correlationId, "CONTROL_PLANE_MALFORMED")
        } catch (_: IllegalStateException) {
            return deny(tenantId, subjectKey, correlationId, "CONTROL_PLANE_MALFORMED")
        }

        // The response is checked against the bound tenant and account, because those were sent,
        // not the caller's values.
        if (!isSafeEntitlementResponse(parsed,
                tenantId = binding.tenantId,
                accountId = binding.accountId,
                subjectKey = subjectKey,
                correlationId = correlationId,
            )
        ) {
            return deny(tenantId, subjectKey, correlationId, "CONTROL_PLANE_UNSAFE_RESPONSE")
        }

        return parsed.toDecision()
    }

    // Order matters: 401 and 403 match before the 4xx range. So 403 gives ACCESS_DENIED, 404 gives
    // BAD_REQUEST, 503 gives UNAVAILABLE, and a 3xx gives ERROR.
    private fun denyForStatus(
        tenantId: String,
        subjectKey: String,
        correlationId: String,
        status: Int,
    ): EntitlementGateDecision {
        val reason = when (status) {
            401, 403 -> "CONTROL_PLANE_ACCESS_DENIED"
            in 400..499 -> "CONTROL_PLANE_BAD_REQUEST"
            in 500..599 -> "CONTROL_PLANE_UNAVAILABLE"
            else -> "CONTROL_PLANE_ERROR"
        }
        return deny(tenantId, subjectKey, correlationId, reason)
    }

    // Central builder for entitlement denials, keeping the caller's tenant, subject and
    // correlation ids on every one.
    private fun deny(
        tenantId: String,
        subjectKey: String,
        correlationId: String,
        reason: String,
    ): EntitlementGateDecision = EntitlementGateDecision.denied(
        tenantId = tenantId,
        reasonCode = reason,
        correlationId = correlationId,
        subjectKey = subjectKey,
    )

    // Validates against the rewritten body, since that is what the server saw. Denials are built
    // from the original request, so the caller gets its own ids back.
    private suspend fun evaluateCommercialAuthorizationSuspend(
        request: CommercialAuthorizationEvaluateRequest,
        body: CommercialAuthorizationEvaluateRequest,
        token: String,
        sessionAnchors: Map<String, String>,
    ): CommercialAuthorizationEvaluateResponse {
        val response = try {
            client.preparePost("$endpointBaseUrl/commercial-authorization/evaluate") {
                contentType(ContentType.Application.Json)
                bearerAuth(token)
                sessionAnchors.forEach { (name, value) -> header(name, value) }
                setBody(body)
            }.execute()
        } catch (_: IOException) {
            return denyCommercialAuthorization(request)
        } catch (_: SerializationException) {
            return denyCommercialAuthorization(request)
        } catch (_: IllegalStateException) {
            return denyCommercialAuthorization(request)
        }
        // Any non-2xx status gives the same denial and the body is not read.
        if (response.status.value !in 200..299) {
            return denyCommercialAuthorization(request)
        }
        val parsed = try {
            response.body<CommercialAuthorizationEvaluateResponse>()
        } catch (_: IOException) {
            return denyCommercialAuthorization(request)
        } catch (_: SerializationException) {
            return denyCommercialAuthorization(request)
        } catch (_: JsonConvertException) {
            return denyCommercialAuthorization(request)
        } catch (_: IllegalStateException) {
            return denyCommercialAuthorization(request)
        }
        if (!isSafeCommercialAuthorizationResponse(parsed, body)) {
            return denyCommercialAuthorization(request)
        }
        // A response that passes is returned unchanged, so its tenant and account are the bound
        // values, not the caller's.
        return parsed
    }

    // Every commercial denial reports UNSUPPORTED_VERSION with active enforcement, whatever the
    // actual cause, and echoes tenant, correlation, account and capability from the original
    // request.
    private fun denyCommercialAuthorization(
        request: CommercialAuthorizationEvaluateRequest,
    ): CommercialAuthorizationEvaluateResponse =
        CommercialAuthorizationEvaluateResponse(
            allowed = false,
            reasonCode = CommercialAuthorizationReasonCode.UNSUPPORTED_VERSION,
            tenantId = request.tenantId,
            correlationId = request.correlationId,
            principalAccountId = request.accountId,
            capability = request.capability,
            enforcementMode = CommercialEnforcementMode.ACTIVE_COMMERCIAL_ENFORCEMENT,
        )

    // Without a resolver, the caller's tenant and account pass through unchanged. With one, only
    // the tenant is passed in, the caller's account is ignored, and a null result makes every
    // entry point deny.
    private fun resolvePrincipal(tenantId: String, fallbackAccountId: String): CommercialPrincipalBinding? =
        if (commercialPrincipalResolver == null) {
            CommercialPrincipalBinding(tenantId = tenantId, accountId = fallbackAccountId)
        } else {
            commercialPrincipalResolver.invoke(tenantId)
        }

    // Returns an empty map when neither provider is configured, which sends no extra headers and
    // is not a failure. Once either provider exists, both values must be non-blank: an unset
    // provider, a null or blank value, or a thrown exception (swallowed by runCatching) makes the
    // result null.
    private fun resolveSessionAnchors(): Map<String, String>? {
        if (sessionFamilyIdProvider == null && deviceIdProvider == null) {
            return emptyMap()
        }
        val sessionFamilyId = runCatching { sessionFamilyIdProvider?.invoke() }
            .getOrNull()
            ?.takeIf(String::isNotBlank)
            ?: return null
        val deviceId = runCatching { deviceIdProvider?.invoke() }
            .getOrNull()
            ?.takeIf(String::isNotBlank)
            ?: return null
        // Both headers are always sent together; the anchors are never partially applied.
        return mapOf(
            SESSION_FAMILY_HEADER to sessionFamilyId,
            DEVICE_ID_HEADER to deviceId,
        )
    }

    // All usage failures share one warning format, so the reason string is the only thing that
    // tells them apart.
    private fun logUsageForwardingFailure(reason: String) {
        logger.warning("Control-plane usage event was not recorded: $reason")
    }

    // Same precondition chain as evaluate. The body gets the bound tenant and account, while
    // denials keep the original request.
    private fun forwardCallAdmission(
        request: OperationsCallRequest,
        action: String,
    ): OperationsCallResponse {
        val binding = resolvePrincipal(request.tenantId, request.accountId)
            ?: return OperationsCallResponse.denied(request, "CONTROL_PLANE_IDENTITY_UNAVAILABLE")
        val token = bearerTokenProvider()?.takeIf(String::isNotBlank)
            ?: return OperationsCallResponse.denied(request, "CONTROL_PLANE_UNAUTHENTICATED")
        val sessionAnchors = resolveSessionAnchors()
            ?: return OperationsCallResponse.denied(request, "CONTROL_PLANE_SESSION_UNAVAILABLE")
        val body = request.copy(tenantId = binding.tenantId, accountId = binding.accountId)
        return runBlocking {
            forwardCallAdmissionSuspend(request, action, token, sessionAnchors, body)
        }
    }

    private suspend fun forwardCallAdmissionSuspend(
        request: OperationsCallRequest,
        action: String,
        token: String,
        sessionAnchors: Map<String, String>,
        body: OperationsCallRequest,
    ): OperationsCallResponse {
        // Reads the raw text instead of a typed body so the schema version can be checked before a
        // full decode. A non-2xx status returns from inside the try with the code in the reason,
        // for example CONTROL_PLANE_HTTP_503.
        val rawResponse = try {
            val response = client.preparePost("$endpointBaseUrl/entitlement-gate/call-admission/$action") {
                contentType(ContentType.Application.Json)
                bearerAuth(token)
                sessionAnchors.forEach { (name, value) -> header(name, value) }
                setBody(body)
            }.execute()
            if (response.status.value !in 200..299) {
                return denyCallAdmission(action, request, "CONTROL_PLANE_HTTP_${response.status.value}")
            }
            response.bodyAsText()
        } catch (_: IOException) {
            return denyCallAdmission(action, request, "CONTROL_PLANE_UNREACHABLE")
        } catch (_: SerializationException) {
            return denyCallAdmission(action, request, "CONTROL_PLANE_MALFORMED")
        } catch (_: JsonConvertException) {
            return denyCallAdmission(action, request, "CONTROL_PLANE_MALFORMED")
        } catch (_: IllegalArgumentException) {
            return denyCallAdmission(action, request, "CONTROL_PLANE_MALFORMED")
        } catch (_: IllegalStateException) {
            return denyCallAdmission(action, request, "CONTROL_PLANE_UNAVAILABLE")
        }

        // Takes the primitive's content, so both 1 and "1" yield "1". A missing field yields null,
        // and a non-object root or non-primitive value throws IllegalArgumentException, which
        // counts as malformed.
        val schemaVersion = try {
            Json.parseToJsonElement(rawResponse)
                .jsonObject["schemaVersion"]
                ?.jsonPrimitive
                ?.content
        } catch (_: SerializationException) {
            return denyCallAdmission(action, request, "CONTROL_PLANE_MALFORMED")
        } catch (_: IllegalArgumentException) {
            return denyCallAdmission(action, request, "CONTROL_PLANE_MALFORMED")
        } catch (_: IllegalStateException) {
            return denyCallAdmission(action, request, "CONTROL_PLANE_UNAVAILABLE")
        }
        // Any other version, including a missing one, is refused before a typed decode is
        // attempted.
        if (schemaVersion != "1") {
            return denyCallAdmission(action, request, "CONTROL_PLANE_UNSUPPORTED_CONTRACT")
        }

        // Decodes with the default Json rather than the client's configured one. An unknown key in
        // the response therefore throws a SerializationException and is treated as malformed.
        val parsed = try {
            Json.decodeFromString(
                OperationsCallResponse.serializer(),
                rawResponse,
            )
        } catch (_: SerializationException) {
            return denyCallAdmission(action, request, "CONTROL_PLANE_MALFORMED")
        } catch (_: IllegalArgumentException) {
            return denyCallAdmission(action, request, "CONTROL_PLANE_MALFORMED")
        } catch (_: IllegalStateException) {
            return denyCallAdmission(action, request, "CONTROL_PLANE_UNAVAILABLE")
        }
        // Only a begin that reached INVOKED may permit the invocation.
        val safeForAction = parsed.schemaVersion == 1 &&
            parsed.tenantId == body.tenantId &&
            parsed.accountId == body.accountId &&
            parsed.requestKey == body.requestKey &&
            parsed.inputDigest == body.inputDigest &&
            (parsed.state == OperationsCallState.DENIED || !parsed.admissionId.isNullOrBlank()) &&
            (!parsed.invocationPermitted || (action == "begin" && parsed.state == OperationsCallState.INVOKED))
        // The response must echo the sent tenant, account, requestKey and inputDigest. Every state
        // other than DENIED must carry a non-blank admissionId. For example, a settle response
        // with invocationPermitted true fails this check and is denied.
        if (!safeForAction) {
            return denyCallAdmission(action, request, "CONTROL_PLANE_UNSAFE_RESPONSE")
        }
        return parsed
    }

    // Every admission denial is logged with its action and reason before the denied response is
    // built from the original request.
    private fun denyCallAdmission(
        action: String,
        request: OperationsCallRequest,
        reason: String,
    ): OperationsCallResponse {
        logger.warning(
            "Model call admission $action denied: $reason",
        )
        return OperationsCallResponse.denied(request, reason)
    }

    // The logger is shared by all instances; the header names are used only when session anchors
    // resolve to a non-empty map.
    private companion object {
        const val SESSION_FAMILY_HEADER = "X-Colter-Session-Family"
        const val DEVICE_ID_HEADER = "X-Colter-Device-Id"
        val logger = Logger.getLogger(HttpControlPlaneEntitlementGate::class.java.name)
    }
}
