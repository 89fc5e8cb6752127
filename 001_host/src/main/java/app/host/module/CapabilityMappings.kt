/*
 * Converts stored capability operations, domain enums and HTTP DTOs into one another on the
 * capability path. serialiseInput stores an input map as a JSON object of strings and toReq reads
 * it back, so both must keep using inputSerializer. In toReq, a null requestJason gives an empty
 * input, and a stored caller type that names no CallerTypeDto constant makes valueOf throw. When a
 * page is converted, a null value becomes an empty string.
 */
package app.host.module

import app.host.persistence.ModuleOperationRow
import app.shared.contracts.http.CallerTypeDto
import app.shared.contracts.http.CapabilityErrorDto
import app.shared.contracts.http.CapabilityResultPageDto
import app.shared.contracts.http.ConnectionExecutionModeDto
import app.shared.contracts.http.InvokeCapabilityRequest
import app.shared.contracts.http.OperationStatusDto
import app.shared.domain.CapabilityError
import app.shared.domain.ConnectionExecutionMode
import app.shared.domain.OperationStatus
import app.shared.domain.ResultPage

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * A single serializer is used in both directions, so a stored input always decodes to the same map
 * shape.
 */
private val inputSerializer = MapSerializer(String.serializer(), String.serializer())

/** The capability input as stored with its operation. */
internal fun serialiseInput(input: Map<String, String>): String = Json.encodeToString(inputSerializer, input)

/** Rebuilds the request a stored operation was made with, input included. */
internal fun toReq(row: ModuleOperationRow): InvokeCapabilityRequest = InvokeCapabilityRequest(
    tenantId = row.tenantId,
    moduleId = row.moduleId,
    connectionId = row.connectionId,
    capabilityKey = row.capabilityKey,
    callerType = CallerTypeDto.valueOf(row.callerType),
    callerId = row.callerId,
    input = row.requestJason?.let { Json.decodeFromString(inputSerializer, it) } ?: emptyMap(),
    idempotencyKey = row.idempotencyKey,
    correlationId = row.correlationId,
)

/**
 * The when is exhaustive over the DTO enum, so a new mode fails to compile until it is mapped
 * here.
 */
internal fun toDomain(mode: ConnectionExecutionModeDto): ConnectionExecutionMode = when (mode) {
    ConnectionExecutionModeDto.LOCAL_MANAGED -> ConnectionExecutionMode.LOCAL_MANAGED
    ConnectionExecutionModeDto.CLOUD_MANAGED -> ConnectionExecutionMode.CLOUD_MANAGED
}

/**
 * Most errors map by name, but PROVIDER_UNAVAILABLE, PROVIDER_RATE_LIMITED, PROVIDER_FORBIDDEN,
 * PROVIDER_NOT_FOUND and PROVIDER_CONFLICT lose their PROVIDER_ prefix, while
 * PROVIDER_AUTH_EXPIRED and PROVIDER_TIMEOUT keep it.
 */
internal fun toDto(error: CapabilityError): CapabilityErrorDto = when (error) {
    CapabilityError.PROVIDER_AUTH_EXPIRED -> CapabilityErrorDto.PROVIDER_AUTH_EXPIRED
    CapabilityError.PROVIDER_UNAVAILABLE -> CapabilityErrorDto.UNAVAILABLE
    CapabilityError.PROVIDER_TIMEOUT -> CapabilityErrorDto.PROVIDER_TIMEOUT
    CapabilityError.PROVIDER_RATE_LIMITED -> CapabilityErrorDto.RATE_LIMITED
    CapabilityError.PROVIDER_FORBIDDEN -> CapabilityErrorDto.FORBIDDEN
    CapabilityError.PROVIDER_NOT_FOUND -> CapabilityErrorDto.NOT_FOUND
    CapabilityError.PROVIDER_CONFLICT -> CapabilityErrorDto.CONFLICT
    CapabilityError.INVALID_INPUT -> CapabilityErrorDto.INVALID_INPUT
    CapabilityError.INTERNAL_ERROR -> CapabilityErrorDto.INTERNAL_ERROR
}

/**
 * Maps the three operation outcomes one to one.
 */
internal fun toDto(status: OperationStatus): OperationStatusDto = when (status) {
    OperationStatus.SUCCEEDED -> OperationStatusDto.SUCCEEDED
    OperationStatus.FAILED -> OperationStatusDto.FAILED
    OperationStatus.OUTCOME_UNKNOWN -> OperationStatusDto.OUTCOME_UNKNOWN
}

/** The sanitised page as returned to the caller; values are rendered as text. */
internal fun toDto(page: ResultPage): CapabilityResultPageDto = CapabilityResultPageDto(
    items = page.items.map { row -> row.mapValues { (_, v) -> v?.toString() ?: "" } },
    nextCursor = page.nextCursor,
)
