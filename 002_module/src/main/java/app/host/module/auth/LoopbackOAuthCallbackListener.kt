/*
 * Runs a one-shot local HTTP server that receives a single browser redirect carrying an
 * authorization code or a provider error, and hands that outcome to a suspended caller. start
 * picks a port, builds a Netty server with one GET route and starts it without blocking. The route
 * checks the query, hashes the incoming state with SHA-256 and compares it with the hash given to
 * the constructor, then records the outcome. The first request to pass those checks wins a
 * compare-and-set on resultRef and completes the deferred that await suspends on; later passing
 * requests get 409. The calls run in order: start first, then redirectUri, await or result, and
 * stop last.
 */
package app.host.module.auth

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationEngine
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import java.net.ServerSocket
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Loopback-HTTP OAuth callback listener.
 *
 * Spins up a Ktor Netty server on `127.0.0.1` at a free ephemeral port,
 * registers a single `GET /callback` handler that:
 *   1. Reads `code`, `state`, `error`, `error_description` from
 *      query params.
 *   2. Compares the SHA-256 hex of `state` against `expectedStateHash`.
 *   3. On match, captures the code (or error); on mismatch, returns 400.
 *   4. Returns the bundled, CSP-hardened "Authorization received" HTML
 *      page that auto-closes the tab.
 *
 * The listener is one-shot — after capturing a single callback,
 * subsequent callbacks are rejected with 409.
 *
 * Caller-visible flow:
 * ```kotlin
 * val listener = LoopbackOAuthCallbackListener(expectedStateHash = stateHash)
 * val port = listener.start()
 * val redirectUri = "http://127.0.0.1:$port/callback"
 * // open PKCE authorize URL in browser
 * val result = listener.await()  // OAuthCallbackResult
 * listener.stop()
 * ```
 */
public class LoopbackOAuthCallbackListener(
    private val expectedStateHash: String,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    /**
     * Null until start assigns it. If stop runs before start, the shutdown call is skipped but the
     * scope is still cancelled.
     */
    private var server: EmbeddedServer<NettyApplicationEngine, NettyApplicationEngine.Configuration>? = null
    /**
     * Holds the port chosen by start. redirectUri reads it and throws while it is still null.
     */
    private val portRef = AtomicReference<Int?>(null)
    /**
     * Written at most once, through compareAndSet from Netty request threads. result reads it
     * without suspending, so a caller can poll instead of awaiting.
     */
    private val resultRef = AtomicReference<OAuthCallbackResult?>(null)
    /**
     * Completed only by the request that won the compareAndSet, so it receives the same value as
     * resultRef and is completed at most once. Requests rejected with 400 leave it untouched, and
     * await keeps suspending.
     */
    private val pending = CompletableDeferred<OAuthCallbackResult>()

    /**
     * Both variants use up the one-shot slot, so a provider error ends the listener just as a code
     * does.
     */
    public sealed interface OAuthCallbackResult {
        // Keeps the raw incoming state string, not its hash, next to the code.
        public data class Success(
            val code: String,
            val state: String,
        ) : OAuthCallbackResult

        // error comes from the error query parameter. description is null when error_description
        // is absent.
        public data class Failure(
            val error: String,
            val description: String?,
        ) : OAuthCallbackResult
    }

    /** Binds and starts the listener. Returns the bound port. */
    public fun start(): Int {
        // The port is chosen before the server is built, so start can return it and redirectUri
        // can embed it.
        val port = findEphemeralPort()
        portRef.set(port)
        val embedded =
            embeddedServer(Netty, port = port, host = "127.0.0.1") {
                routing {
                    get("/callback") {
                        // CSP-hardened callback page: refuse to execute scripts/styles
                        // beyond what's inline (no network), forbid framing,
                        // and disallow any third-party resource load.
                        call.response.headers.append(
                            "Cache-Control",
                            "no-store, max-age=0",
                        )
                        // These headers are appended before any validation, so the 400 and 409
                        // replies carry them as well as the success page.
                        call.response.headers.append("Pragma", "no-cache")
                        // The callback URL holds code and state in its query. no-referrer keeps
                        // that URL out of the Referer header of any request the page makes.
                        call.response.headers.append("Referrer-Policy", "no-referrer")
                        call.response.headers.append("X-Content-Type-Options", "nosniff")
                        // The inline allowances match the page's own inline style and script
                        // blocks. Every other kind of load, including images, fetches and form
                        // posts, falls under 'none'.
                        call.response.headers.append(
                            "Content-Security-Policy",
                            "default-src 'none'; " +
                                "script-src 'unsafe-inline'; " +
                                "style-src 'unsafe-inline'; " +
                                "base-uri 'none'; " +
                                "form-action 'none'; " +
                                "frame-ancestors 'none'",
                        )
                        // Empty allowlists deny the page access to the camera, the microphone and
                        // geolocation.
                        call.response.headers.append(
                            "Permissions-Policy",
                            "camera=(), microphone=(), geolocation=()",
                        )

                        // Ktor's parameter get returns the first value when a name is repeated, so
                        // ?code=a&code=b yields "a".
                        val code = call.queryParameters["code"]
                        val state = call.queryParameters["state"]
                        val error = call.queryParameters["error"]

                        // The request needs state plus at least one of code or error. ?state=x
                        // alone gets 400, and ?state=x&error=access_denied passes. These 400
                        // replies do not touch resultRef, so a later correct request can still
                        // succeed.
                        if (state == null || (code == null && error == null)) {
                            call.respondText(
                                "missing code/state",
                                status = HttpStatusCode.BadRequest,
                            )
                            return@get
                        }

                        // sha256Hex yields 64 lowercase hex characters, and the string comparison
                        // is case-sensitive. A hash written in uppercase hex never matches.
                        val incomingSha256 = sha256Hex(state)
                        // A mismatched state is rejected before anything is recorded, so the
                        // request neither uses up the slot nor wakes await.
                        if (incomingSha256 != expectedStateHash) {
                            call.respondText(
                                "state mismatch",
                                status = HttpStatusCode.BadRequest,
                            )
                            return@get
                        }

                        // When both error and code are present, error wins. The result is a
                        // Failure and the code is dropped.
                        val result =
                            if (error != null) {
                                OAuthCallbackResult.Failure(
                                    error = error,
                                    description = call.queryParameters["error_description"],
                                )
                            } else {
                                // This branch runs only when error is null. The check above then
                                // guarantees that code is non-null, so requireNotNull does not
                                // throw here.
                                OAuthCallbackResult.Success(
                                    code = requireNotNull(code),
                                    state = state,
                                )
                            }

                        // The atomic null-to-result swap lets exactly one request win, even when
                        // two valid callbacks arrive at the same time. Any losing request falls
                        // through to the 409 branch.
                        if (resultRef.compareAndSet(null, result)) {
                            // The finally block completes pending even if writing the response
                            // throws, for example when the browser has already closed the
                            // connection, so await still resumes with the captured result.
                            try {
                                when (result) {
                                    is OAuthCallbackResult.Success -> {
                                        // Only Success gets the HTML page, which is sent with an
                                        // HTML content type.
                                        call.respondText(
                                            text = AUTHORIZATION_RECEIVED_PAGE,
                                            contentType = ContentType.Text.Html,
                                            status = HttpStatusCode.OK,
                                        )
                                    }

                                    is OAuthCallbackResult.Failure -> {
                                        // The provider's error text is not echoed back. The page
                                        // shows a fixed plain-text message with status 200.
                                        call.respondText(
                                            text = "Sign-in was not completed. Return to Colter and try again.",
                                            status = HttpStatusCode.OK,
                                        )
                                    }
                                }
                            } finally {
                                pending.complete(result)
                            }
                        } else {
                            // The request passed the state check but arrived after the slot was
                            // filled. Its result is discarded.
                            call.respondText(
                                "callback already received",
                                status = HttpStatusCode.Conflict,
                            )
                        }
                    }
                }
            }
        // With wait set to false this returns once the server has started, instead of blocking
        // until shutdown. Requests are then served on Netty threads.
        embedded.start(wait = false)
        server = embedded
        return port
    }

    /** The redirect URI to register with the OAuth provider. */
    public fun redirectUri(): String {
        // Throws IllegalStateException with "listener not started" if start has not yet set the
        // port.
        val port = checkNotNull(portRef.get()) { "listener not started" }
        return "http://127.0.0.1:$port/callback"
    }

    /** Awaits the first callback (success or failure). */
    public suspend fun await(): OAuthCallbackResult = pending.await()

    /** Stops the listener and releases the bound port. */
    public fun stop() {
        // In-flight responses get up to 500 ms to finish, and the engine is stopped within 1,000
        // ms. resultRef is left as it is, so result still returns any captured outcome afterwards.
        server?.stop(gracePeriodMillis = 500, timeoutMillis = 1_000)
        // Cancels whichever scope was passed in. If the caller supplied its own scope, every job
        // in that scope is cancelled as well.
        scope.cancel()
    }

    /** Returns the captured result if any. Pending callback returns null. */
    public fun result(): OAuthCallbackResult? = resultRef.get()

    /**
     * Binding port 0 makes the OS assign a free port. use closes the socket once localPort has
     * been read, and the server then binds that same number.
     */
    private fun findEphemeralPort(): Int =
        ServerSocket(0).use { socket ->
            socket.localPort
        }

    /**
     * The input is hashed as UTF-8. Java's formatter prints each Byte as two unsigned hex digits,
     * so -1 becomes "ff" and 10 becomes "0a". The 32 digest bytes give a 64-character string.
     */
    private fun sha256Hex(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { String.format("%02x", it) }
    }

    /**
     * The page's inline script replaces the history entry with /callback/complete, which removes
     * the code and state query from the address bar. It then calls window.close after 900 ms.
     */
    private companion object {
        /**
         * Small, self-contained page shown after the provider hands control
         * back to Colter. It has no external dependencies.
         */
        val AUTHORIZATION_RECEIVED_PAGE =
            """
            <!doctype html>
            <html lang="en">
            <head>
              <meta charset="utf-8">
              <meta name="viewport" content="width=device-width, initial-scale=1">
              <title>Authorization received</title>
              <style>
                :root {
                  color-scheme: dark;
                  font-family: Inter, ui-sans-serif, -apple-system, BlinkMacSystemFont, "SF Pro Text", "Segoe UI", sans-serif;
                  --background: #07090c;
                  --surface: rgba(9, 13, 19, 0.94);
                  --text: #f5f7fb;
                  --muted: #abb4c1;
                  --quiet: #778190;
                  --violet: #a7b0ff;
                  --mint: #7ce7d5;
                }
                * { box-sizing: border-box; }
                body {
                  min-width: 280px;
                  min-height: 100vh;
                  margin: 0;
                  overflow: hidden;
                  background: var(--background);
                  color: var(--text);
                  -webkit-font-smoothing: antialiased;
                }
                .auth-shell {
                  position: relative;
                  isolation: isolate;
                  display: grid;
                  min-height: 100vh;
                  place-items: center;
                  overflow: hidden;
                  padding: clamp(1.25rem, 5vw, 3.5rem);
                  background:
                    radial-gradient(circle at 72% 18%, rgba(167, 176, 255, 0.14), transparent 31%),
                    radial-gradient(circle at 28% 88%, rgba(124, 231, 213, 0.07), transparent 28%),
                    var(--background);
                }
                .auth-shell::before {
                  position: absolute;
                  inset: 0;
                  z-index: -1;
                  background:
                    linear-gradient(rgba(255, 255, 255, 0.014) 1px, transparent 1px),
                    linear-gradient(90deg, rgba(255, 255, 255, 0.014) 1px, transparent 1px);
                  background-size: 38px 38px;
                  content: "";
                  -webkit-mask-image: linear-gradient(to bottom, #000, transparent 88%);
                  mask-image: linear-gradient(to bottom, #000, transparent 88%);
                }
                .auth-frame {
                  width: min(36rem, calc(100vw - 2rem));
                  min-width: 0;
                  overflow: hidden;
                  border: 1px solid rgba(255, 255, 255, 0.12);
                  border-radius: 2rem;
                  background:
                    linear-gradient(145deg, rgba(167, 176, 255, 0.08), transparent 45%),
                    var(--surface);
                  box-shadow: 0 38px 120px rgba(0, 0, 0, 0.42);
                  padding: clamp(2rem, 7vw, 4rem);
                  text-align: center;
                }
                .brand {
                  display: inline-flex;
                  align-items: baseline;
                  gap: 0.6rem;
                  margin-bottom: clamp(2rem, 7vw, 3.25rem);
                }
                .brand-word {
                  color: #f7f8fb;
                  font-size: 0.94rem;
                  font-weight: 850;
                  letter-spacing: 0.24em;
                }
                .brand-mode {
                  color: var(--quiet);
                  font-size: 0.69rem;
                  font-weight: 720;
                  letter-spacing: 0.13em;
                }
                .status-mark {
                  display: grid;
                  width: 4rem;
                  height: 4rem;
                  margin: 0 auto 1.5rem;
                  place-items: center;
                  border: 1px solid rgba(124, 231, 213, 0.28);
                  border-radius: 1.35rem;
                  background: rgba(124, 231, 213, 0.1);
                  box-shadow: 0 0 42px rgba(124, 231, 213, 0.12);
                  color: var(--mint);
                }
                .status-mark svg {
                  width: 1.75rem;
                  height: 1.75rem;
                  fill: none;
                  stroke: currentColor;
                  stroke-linecap: round;
                  stroke-linejoin: round;
                  stroke-width: 2.2;
                }
                .kicker {
                  margin: 0 0 0.75rem;
                  color: var(--mint);
                  font-size: 0.7rem;
                  font-weight: 820;
                  letter-spacing: 0.15em;
                  text-transform: uppercase;
                }
                h1 {
                  margin: 0;
                  background: linear-gradient(105deg, #f7f8fb 4%, #b6baff 52%, #86e8d7 96%);
                  -webkit-background-clip: text;
                  background-clip: text;
                  color: transparent;
                  font-size: clamp(2rem, 8vw, 3.15rem);
                  font-weight: 710;
                  letter-spacing: -0.055em;
                  line-height: 1;
                  overflow-wrap: anywhere;
                }
                .lead {
                  max-width: 28rem;
                  margin: 1.25rem auto 0;
                  color: var(--muted);
                  font-size: clamp(1rem, 3vw, 1.08rem);
                  line-height: 1.65;
                }
                .handoff {
                  display: inline-flex;
                  align-items: center;
                  gap: 0.65rem;
                  margin-top: 1.75rem;
                  color: #dce1e9;
                  font-size: 0.82rem;
                  font-weight: 720;
                  letter-spacing: 0.04em;
                }
                .handoff-dot {
                  width: 0.45rem;
                  height: 0.45rem;
                  border-radius: 50%;
                  background: var(--mint);
                  box-shadow: 0 0 18px rgba(124, 231, 213, 0.8);
                  animation: handoff-pulse 1.1s ease-in-out infinite alternate;
                }
                .fallback {
                  margin: 1.25rem auto 0;
                  color: var(--quiet);
                  font-size: 0.78rem;
                  line-height: 1.55;
                  overflow-wrap: anywhere;
                }
                @keyframes handoff-pulse {
                  from { opacity: 0.45; transform: scale(0.86); }
                  to { opacity: 1; transform: scale(1); }
                }
                @media (prefers-reduced-motion: reduce) {
                  .handoff-dot { animation: none; }
                }
                @media (max-width: 420px) {
                  .auth-shell { padding: 1rem; }
                  .auth-frame { border-radius: 1.5rem; padding: 2rem 1.35rem; }
                  .brand { margin-bottom: 2rem; }
                }
              </style>
            </head>
            <body>
              <main class="auth-shell">
                <section class="auth-frame" aria-labelledby="auth-title">
                  <div class="brand" aria-label="Colter secure sign-in">
                    <span class="brand-word">COLTER</span>
                    <span class="brand-mode">SECURE SIGN-IN</span>
                  </div>
                  <div class="status-mark" aria-hidden="true">
                    <svg viewBox="0 0 24 24">
                      <path d="M5 12.5 9.25 17 19 7"></path>
                    </svg>
                  </div>
                  <p class="kicker">Authorization received</p>
                  <h1 id="auth-title">Returning to Colter.</h1>
                  <p class="lead">Colter is finishing your sign-in and bringing the app forward.</p>
                  <div class="handoff" role="status" aria-live="polite">
                    <span class="handoff-dot" aria-hidden="true"></span>
                    Sign-in handoff in progress
                  </div>
                  <p class="fallback">This auth tab will close automatically. If it remains open, close only this tab and continue in Colter.</p>
                </section>
              </main>
              <script>
                history.replaceState(null, document.title, '/callback/complete');
                window.setTimeout(function () {
                  window.close();
                }, 900);
              </script>
            </body>
            </html>
            """.trimIndent()
    }
}
