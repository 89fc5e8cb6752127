/*
 * Stores the desktop UI preferences in one SQLite row and serves them over GET and PUT. A PUT runs
 * UiPreferencesRepository.update, which does all of its work in one transaction. It checks the
 * idempotency key against the action log, merges the non-null fields, bumps the revision only on a
 * real change and logs the key with a fingerprint. The route turns a blank key into 400 and a
 * reused key into 409.
 */
package app.host

import app.host.persistence.Database
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.put
import kotlinx.serialization.Serializable
import java.security.MessageDigest

/** The local UI preferences; unset values are null. */
@Serializable
data class UiPreferencesDto(
    val appearance: String? = null,
    val textsize: String? = null,
    val welcomeSeen: Boolean? = null,
    val revision: Long = 0,
)

/** A change to the UI preferences; null fields keep their stored value. */
@Serializable
data class UpdateUiPreferencesRequest(
    val idempotencyKey: String,
    val appearance: String? = null,
    val textsize: String? = null,
    val welcomeSeen: Boolean? = null,
)

/** The preferences after an update, and whether that update changed them. */
@Serializable
data class UiPreferencesUpdateResponse(val preferences: UiPreferencesDto, val changed: Boolean)

/** Thrown when an idempotency key is reused for a different change. */
class UiPreferencesConflictException : RuntimeException("idempotency key reused with a different request")

/**
 * The single ui_preferences row and the ui_preference_action log of applied idempotency keys: a
 * repeated key with the same request replays its outcome, with another request it conflicts.
 */
class UiPreferencesRepository(private val db: Database) {

    /**
     * With no row yet, every field is null and revision is 0. A NULL welcome_seen stays null, and
     * any other value reads as true unless it is 0.
     */
    fun get(): UiPreferencesDto = db.withConnection { c ->
        c.prepareStatement("SELECT appearance, textsize, welcome_seen, revision FROM ui_preferences WHERE singleton_id = 1").use { s ->
            s.executeQuery().use { rs ->
                if (!rs.next()) UiPreferencesDto()
                else UiPreferencesDto(
                    appearance = rs.getString(1),
                    textsize = rs.getString(2),
                    welcomeSeen = rs.getObject(3)?.let { rs.getInt(3) != 0 },
                    revision = rs.getLong(4),
                )
            }
        }
    }

    fun update(request: UpdateUiPreferencesRequest): UiPreferencesUpdateResponse = db.transaction { c ->
        val fingerprint = fingerprint(request)
        val previous = c.prepareStatement("SELECT fingerprint, changed FROM ui_preference_action WHERE idempotency_key = ?").use { s ->
            s.setString(1, request.idempotencyKey)
            s.executeQuery().use { rs -> if (rs.next()) rs.getString(1) to (rs.getInt(2) != 0) else null }
        }
        if (previous != null) {
            // The fingerprint covers only the three values. The same key with the same values
            // replays, while the same key sent first with appearance dark and then with light
            // throws and becomes 409.
            if (previous.first != fingerprint) throw UiPreferencesConflictException()
            // A replay writes nothing and returns the preferences as they are now, together with
            // the changed flag recorded the first time.
            return@transaction UiPreferencesUpdateResponse(get(), previous.second)
        }
        val current = get()
        val next = current.copy(
            appearance = request.appearance ?: current.appearance,
            textsize = request.textsize ?: current.textsize,
            welcomeSeen = request.welcomeSeen ?: current.welcomeSeen,
        )
        // next keeps current's revision, so this compares only the three values. A request whose
        // fields are all null or equal to what is stored gives changed false and no write.
        val changed = next != current
        // For example, stored revision 3 with appearance light and a request for appearance dark
        // gives revision 4, while an unchanged request keeps 3.
        val stored = if (changed) next.copy(revision = current.revision + 1) else current
        if (changed) {
            c.prepareStatement(
                """
                INSERT INTO ui_preferences(singleton_id, appearance, textsize, welcome_seen, revision) VALUES(1, ?, ?, ?, ?)
                ON CONFLICT(singleton_id) DO UPDATE SET appearance = excluded.appearance, textsize = excluded.textsize,
                    welcome_seen = excluded.welcome_seen, revision = excluded.revision
                """.trimIndent(),
            ).use { s ->
                s.setString(1, stored.appearance)
                s.setString(2, stored.textsize)
                s.setObject(3, stored.welcomeSeen?.let { if (it) 1 else 0 })
                s.setLong(4, stored.revision)
                s.executeUpdate()
            }
        }
        // The key is logged even when nothing changed, together with the revision in force, so a
        // repeat of a no-op request also replays instead of counting as new.
        c.prepareStatement(
            "INSERT INTO ui_preference_action(idempotency_key, fingerprint, operation_revision, changed) VALUES(?, ?, ?, ?)",
        ).use { s ->
            s.setString(1, request.idempotencyKey)
            s.setString(2, fingerprint)
            s.setLong(3, stored.revision)
            s.setInt(4, if (changed) 1 else 0)
            s.executeUpdate()
        }
        UiPreferencesUpdateResponse(stored, changed)
    }

    /**
     * Hashes the string form of the three values, for instance [dark, null, true], with SHA-256
     * and writes it as 64 lowercase hex digits. The idempotency key itself is not part of the
     * hash.
     */
    private fun fingerprint(request: UpdateUiPreferencesRequest): String =
        MessageDigest.getInstance("SHA-256")
            .digest(listOf(request.appearance, request.textsize, request.welcomeSeen).toString().toByteArray())
            .joinToString("") { "%02x".format(it) }
}

/** Local UI preferences: GET /api/ui/preferences, PUT /api/ui/preferences. */
fun Routing.uiPreferencesRoutes(repository: UiPreferencesRepository) {
    get("/api/ui/preferences") {
        call.respond(repository.get())
    }
    put("/api/ui/preferences") {
        val request = call.receive<UpdateUiPreferencesRequest>()
        // A blank key is refused before the repository runs, because the action log is keyed on
        // it.
        if (request.idempotencyKey.isBlank()) {
            return@put call.respond(HttpStatusCode.BadRequest, ErrorResponse("IDEMPOTENCY_KEY_REQUIRED", "idempotencyKey is required"))
        }
        try {
            call.respond(repository.update(request))
        } catch (_: UiPreferencesConflictException) {
            call.respond(HttpStatusCode.Conflict, ErrorResponse("IDEMPOTENCY_CONFLICT", "idempotency key reused with a different request"))
        }
    }
}
