/*
 * Serves a built web front end from the directory named by the override or the WEB_DIST_DIR
 * environment variable. When the routes are set up, loadHostedWebDistribution walks that directory
 * once, skips symbolic links, and reads every regular file into memory under one shared byte
 * budget. Routes then answer only from that map: exact paths return their file, API paths and
 * missing files under /assets or /logos get 404, and any other path gets index.html. If the
 * directory is missing or not a real directory, or there is no index.html, no routes are
 * registered.
 */
package app.host.web

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.withCharset
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.path
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import java.io.ByteArrayOutputStream
import java.nio.channels.Channels
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.OpenOption
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.util.Locale

/**
 * Budget for all files combined: 32 * 1024 * 1024 = 33,554,432 bytes.
 */
private const val MAX_HOSTED_WEB_BYTES = 32L * 1024L * 1024L

fun io.ktor.server.routing.Routing.hostedWebRoutes(distDirOverride: String? = null) {
    // An unset or blank value returns before any route is added, so the host runs without web
    // hosting.
    val distDirEnv = (distDirOverride ?: System.getenv("WEB_DIST_DIR"))?.takeIf { it.isNotBlank() } ?: return
    val distDir = Paths.get(distDirEnv)
    // NOFOLLOW_LINKS makes a symbolic link to a directory fail this check.
    if (!Files.isDirectory(distDir, LinkOption.NOFOLLOW_LINKS)) {
        environment.log.warn("WEB_DIST_DIR is not a real directory: {}", distDir)
        return
    }
    val distribution = loadHostedWebDistribution(distDir) { rejected ->
        environment.log.warn("WEB_DIST_DIR symbolic link ignored: {}", rejected)
    }
    if (distribution == null) {
        environment.log.warn("WEB_DIST_DIR does not contain a safe index.html: {}", distDir)
        return
    }

    get("/") { respondHostedAsset(call, distribution.index) }
    // Every path that is not under the API namespace is served from the distribution.
    get(Regex("^(?!api(?:/|$)).+")) { call.respondHostedPath(distribution) }
}

/**
 * Matches "/api" and "/api/users" but not "/apiary".
 */
private fun isApiPath(path: String): Boolean = path == "/api" || path.startsWith("/api/")

private suspend fun ApplicationCall.respondHostedPath(distribution: HostedWebDistribution) {
    val requestPath = request.path()
    val asset = distribution.resolve(requestPath)
    if (asset == null) {
        response.status(HttpStatusCode.NotFound)
        respond(mapOf("error" to "not_found"))
    } else {
        respondHostedAsset(this, asset)
    }
}

private fun isStaticNamespacePath(path: String): Boolean =
    path == "/assets" || path.startsWith("/assets/") || path == "/logos" || path.startsWith("/logos/")

/**
 * Order matters. An exact file match wins, even under /assets. A missing file under /assets or
 * /logos returns null so a missing script gets 404 instead of HTML. Any other path, such as
 * "/settings", gets index.html so the client can route it.
 */
fun HostedWebDistribution.resolve(requestPath: String): HostedWebAsset? {
    if (isApiPath(requestPath)) return null
    assets[requestPath]?.let { return it }
    if (isStaticNamespacePath(requestPath)) return null
    return index
}

private suspend fun respondHostedAsset(call: ApplicationCall, asset: HostedWebAsset) {
    call.respondBytes(
        bytes = asset.bytes,
        contentType = asset.contentType,
        status = HttpStatusCode.OK,
    )
}

fun loadHostedWebDistribution(
    distDir: Path,
    onRejectedSymbolicLink: (Path) -> Unit,
): HostedWebDistribution? {
    // The root is resolved to its real path so the startsWith check below compares real paths with
    // each other.
    val distBase = distDir.toRealPath(LinkOption.NOFOLLOW_LINKS)
    val assets = linkedMapOf<String, HostedWebAsset>()
    var totalBytes = 0L
    Files.walk(distBase).use { paths ->
        paths.forEach { file ->
            if (file == distBase) return@forEach
            // Links are reported by their path relative to the root and never followed.
            if (Files.isSymbolicLink(file)) {
                onRejectedSymbolicLink(distBase.relativize(file))
                return@forEach
            }
            if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) return@forEach
            val realFile = file.toRealPath(LinkOption.NOFOLLOW_LINKS)
            require(realFile.startsWith(distBase)) { "WEB_DIST_DIR file escaped the configured root" }
            // The file may use only what is left of the shared budget. For example, after 30 MiB
            // it may be at most 2 MiB. Going over throws IllegalArgumentException, which aborts
            // the whole load.
            val bytes = readHostedWebFile(realFile, MAX_HOSTED_WEB_BYTES - totalBytes)
            totalBytes += bytes.size
            // Joining the segments with "/" gives keys like "/css/site.css" whatever the
            // platform's path separator.
            val relativePath = distBase.relativize(realFile).joinToString("/") { segment -> segment.toString() }
            assets["/$relativePath"] = HostedWebAsset(contentType(realFile), bytes)
        }
    }
    // Returns null when there is no top-level index.html, even if other files were loaded.
    val index = assets["/index.html"] ?: return null
    return HostedWebDistribution(assets.toMap(), index)
}

private fun readHostedWebFile(file: Path, maxBytes: Long): ByteArray {
    require(maxBytes >= 0) { "WEB_DIST_DIR exceeds the hosted size limit" }
    val options = setOf<OpenOption>(StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)
    Files.newByteChannel(file, options).use { channel ->
        Channels.newInputStream(channel).use { input ->
            val output = ByteArrayOutputStream(minOf(maxBytes, 64L * 1024L).toInt())
            val buffer = ByteArray(8 * 1024)
            var totalBytes = 0L
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                totalBytes += count
                // The check runs before the write, so bytes past the limit are never stored.
                require(totalBytes <= maxBytes) { "WEB_DIST_DIR exceeds the hosted size limit" }
                output.write(buffer, 0, count)
            }
            return output.toByteArray()
        }
    }
}

private fun contentType(file: Path): ContentType {
    // Lower-casing with Locale.ROOT lets ".JS" or ".Html" match the same as lower-case names.
    val name = file.toString().lowercase(Locale.ROOT)
    return when {
        name.endsWith(".js") -> ContentType.Application.JavaScript
        name.endsWith(".css") -> ContentType.Text.CSS
        name.endsWith(".html") -> ContentType.Text.Html.withCharset(Charsets.UTF_8)
        name.endsWith(".svg") -> ContentType.Image.SVG
        name.endsWith(".png") -> ContentType.Image.PNG
        name.endsWith(".ico") -> ContentType.Image.XIcon
        name.endsWith(".json") -> ContentType.Application.Json
        // Font files get the same generic binary type as unknown extensions.
        name.endsWith(".woff") -> ContentType.Application.OctetStream
        name.endsWith(".woff2") -> ContentType.Application.OctetStream
        else -> ContentType.Application.OctetStream
    }
}
