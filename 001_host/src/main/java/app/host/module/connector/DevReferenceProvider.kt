/*
 * Simulates a demo CRM provider in process for the dev reference connector. respond checks the
 * bearer token and the path, then answers according to the scenario named in a request header,
 * with a default chosen by HTTP method. parsePage turns such a reply back into a ResultPage, and
 * encode writes the records envelope that parsePage reads.
 */
package app.host.module.connector

import app.shared.domain.ResultPage

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Provider behaviour the dev reference connector can ask the synthetic demo-crm provider for. */
enum class DevProviderScenario(val httpStatus: Int) {
    READ_OK(200),
    WRITE_OK(201),
    /**
     * Status 0 matches SafeHttpResponse's meaning of no response received, and respond also sets
     * timedOut for this scenario.
     */
    TIMEOUT(0),
    RATE_LIMITED(429),
    AUTH_EXPIRED(401),
    FORBIDDEN(403),
    NOT_FOUND(404),
    INVALID_INPUT(400),
    CONFLICT(409),
    SERVER_ERROR(500),
}

/**
 * The synthetic demo-crm provider: answers `/api/records` in process. The scenario comes from the
 * `x-colter-scenario` header; a request without a bearer token is refused with 401.
 */
object DevReferenceProvider {
    /**
     * Ignores unknown keys when parsing posted bodies and provider replies.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The fixed records that every READ_OK reply returns.
     */
    private val seedRecords = listOf(
        mapOf("id" to "demo-1", "name" to "Northwind Traders", "stage" to "lead"),
        mapOf("id" to "demo-2", "name" to "Contoso Ltd", "stage" to "customer"),
    )

    fun respond(request: SafeHttpRequest): SafeHttpResponse {
        // An unknown scenario name is treated like a missing header, so a POST falls back to
        // WRITE_OK and anything else to READ_OK. This header lookup is case-sensitive, unlike the
        // Authorization lookup below.
        val scenario = request.headers["x-colter-scenario"]
            ?.let { runCatching { DevProviderScenario.valueOf(it) }.getOrNull() }
            ?: if (request.method.equals("POST", ignoreCase = true)) DevProviderScenario.WRITE_OK else DevProviderScenario.READ_OK
        val auth = request.headers.entries.firstOrNull { it.key.equals("Authorization", ignoreCase = true) }?.value
        // The token is checked before the path and the scenario, so even error scenarios answer
        // 401 without one; the token itself is not checked beyond being non-blank.
        if (auth.isNullOrBlank() || !auth.startsWith("Bearer ") || auth.removePrefix("Bearer ").isBlank()) {
            return SafeHttpResponse(401, emptyMap(), """{"error":"unauthorized"}""")
        }
        // A trailing slash is accepted, so /api/records/ also matches.
        if (request.relativePath.trimEnd('/') != "/api/records") {
            return SafeHttpResponse(404, emptyMap(), """{"error":"not found"}""")
        }
        return when (scenario) {
            // Returns status 0 with an empty body and timedOut set.
            DevProviderScenario.TIMEOUT -> SafeHttpResponse(0, emptyMap(), "", timedOut = true)
            DevProviderScenario.READ_OK -> SafeHttpResponse(200, mapOf("Content-Type" to "application/json"), encode(seedRecords))
            DevProviderScenario.WRITE_OK -> {
                // A missing body, or one that is not a JSON object, is refused with 400.
                val posted = request.body?.let { body ->
                    runCatching { json.parseToJsonElement(body).jsonObject }.getOrNull()
                } ?: return SafeHttpResponse(400, emptyMap(), """{"error":"body must be a JSON object"}""")
                // The id is the posted object's hash in unsigned hex, so identical bodies get the
                // same id. Only primitive fields are copied, as their content strings, and a
                // posted id field overrides the derived one because the right side of the map plus
                // wins.
                val record = mapOf("id" to "demo-${posted.hashCode().toUInt().toString(16)}") +
                    posted.filterValues { it is JsonPrimitive }.mapValues { it.value.jsonPrimitive.content }
                SafeHttpResponse(201, mapOf("Content-Type" to "application/json"), encode(listOf(record)))
            }
            else -> SafeHttpResponse(scenario.httpStatus, emptyMap(), """{"error":"${scenario.name}"}""")
        }
    }

    /** Reads the `records` array of a demo-crm reply into a page; anything else gives an empty page. */
    fun parsePage(body: String, scenario: DevProviderScenario): ResultPage {
        // A parse failure or a root that is not an object yields an empty page, never an
        // exception.
        val root = runCatching { json.parseToJsonElement(body) as? JsonObject }.getOrNull()
            ?: return ResultPage(emptyList())
        val records = runCatching { root["records"]?.jsonArray }.getOrNull() ?: return ResultPage(emptyList())
        // Elements that are not objects are dropped, and nested values are kept as their JSON
        // text.
        val items = records.mapNotNull { element ->
            (element as? JsonObject)?.mapValues { (_, v) -> (v as? JsonPrimitive)?.content ?: v.toString() }
        }
        // A write returns only the record it created.
        return ResultPage(if (scenario == DevProviderScenario.WRITE_OK) items.take(1) else items)
    }

    /**
     * Builds {"records":[...]} with every value written as a JSON string.
     */
    private fun encode(records: List<Map<String, String>>): String = buildJsonObject {
        put("records", buildJsonArray {
            records.forEach { r -> add(buildJsonObject { r.forEach { (k, v) -> put(k, JsonPrimitive(v)) } }) }
        })
    }.toString()
}
