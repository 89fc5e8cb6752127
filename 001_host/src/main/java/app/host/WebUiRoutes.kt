/*
 * Mounts the local web UI as static files at the root, or mounts nothing, depending on two
 * environment settings.
 */
package app.host

import io.ktor.server.application.Application
import io.ktor.server.application.log
import io.ktor.server.http.content.staticFiles
import io.ktor.server.routing.routing
import java.io.File

/**
 * Serves the local web UI from the directory `WEB_UI_DIR` (its index.html for "/"). Mounts nothing when the directory has no index.html, or when `WEB_DIST_DIR` is set,
 * because [app.host.web.hostedWebRoutes] then serves "/".
 */
fun Application.webUiRoutes(
    uiDir: String? = System.getenv("WEB_UI_DIR"),
    distDir: String? = System.getenv("WEB_DIST_DIR"),
) {
    // A set dist directory takes priority, even when WEB_UI_DIR is also valid.
    if (!distDir.isNullOrBlank()) return
    val dir = uiDir?.takeIf { it.isNotBlank() }?.let(::File) ?: return
    // A directory without index.html only logs a warning, and the host still starts.
    if (!File(dir, "index.html").isFile) {
        log.warn("WEB_UI_DIR does not contain an index.html: {}", dir)
        return
    }
    routing {
        staticFiles("/", dir)
    }
}
