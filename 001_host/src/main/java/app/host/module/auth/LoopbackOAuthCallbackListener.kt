/*
 * Runs a short-lived local HTTP server that captures one OAuth authorization redirect and hands
 * its outcome to a waiting coroutine. Calling start picks a port and launches a Netty server. Its
 * /callback route reads the code, state and error query parameters, compares a SHA-256 hex of the
 * state with the hash given at construction, and records a Success or Failure. Each outcome goes
 * both into resultRef and into the deferred that await suspends on, and both keep only the first
 * outcome written. redirectUri works only after start, because it reads the port start stores;
 * stop shuts the server down and cancels the scope.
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

import kotlin.text.Charsets

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Local loopback HTTP listener for receiving the OAuth callback.
 *
 * - Binds to `127.0.0.1` on a free ephemeral port to avoid collisions.
 * - Handles `GET /callback?code=...&state=...`.
 * - Validates state via SHA-256 hash comparison.
 * - Renders a neutral completion page and closes itself from JavaScript.
 */
class LoopbackOAuthCallbackListener(
    private val expectedStateHash: String,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {

    /** Result wrapper so callers know whether the flow succeeded or failed. */
    sealed interface OAuthCallbackResult {
        /**
         * Produced only when the state's hash matched; it carries the raw state value, not its
         * hash.
         */
        data class Success(val code: String, val state: String) : OAuthCallbackResult
        /**
         * The error is either the provider's error parameter or the literal "state_mismatch";
         * description is error_description when the provider sent one, otherwise null.
         */
        data class Failure(val error: String, val description: String?) : OAuthCallbackResult
    }

    /**
     * Null until start stores the chosen port; redirectUri throws while it is still null.
     */
    private val portRef = AtomicReference<Int?>(null)
    /**
     * Written only through compareAndSet(null, ...), so a later request can never replace the
     * first recorded outcome; result() reads it without suspending.
     */
    private val resultRef = AtomicReference<OAuthCallbackResult?>(null)
    /**
     * A CompletableDeferred completes at most once, and later complete calls return false and
     * change nothing, so whichever error, mismatch or success reaches the route first decides what
     * await returns.
     */
    private val pending = CompletableDeferred<OAuthCallbackResult>()
    /**
     * Kept so stop can shut the server down; before start it is null, and stop then only cancels
     * the scope.
     */
    private var server: EmbeddedServer<NettyApplicationEngine, NettyApplicationEngine.Configuration>? = null

    /** Start the listener. Returns the local port the server is bound to. */
    fun start(): Int {
        // The port comes from a socket that is opened and closed again, and Netty then binds that
        // same number.
        val randomPort = findEphemeralPort()
        portRef.set(randomPort)

        val s = embeddedServer(Netty, port = randomPort, host = "127.0.0.1") {
            routing {
                get("/callback") {
                    // These headers are appended before any branch runs, so every response from
                    // this route carries them, including the 400 replies: no caching, no Referer
                    // sent onward, and no MIME sniffing.
                    call.response.headers.append("Cache-Control", "no-store, max-age=0")
                    call.response.headers.append("Pragma", "no-cache")
                    call.response.headers.append("Referrer-Policy", "no-referrer")
                    call.response.headers.append("X-Content-Type-Options", "nosniff")
                    // Inline scripts and styles are allowed because the completion page uses an
                    // inline style block and an inline closing script; everything else falls under
                    // default-src 'none', and the page can be neither framed nor used to post
                    // forms.
                    call.response.headers.append(
                        "Content-Security-Policy",
                        "default-src 'none'; script-src 'unsafe-inline'; style-src 'unsafe-inline'; " +
                            "base-uri 'none'; form-action 'none'; frame-ancestors 'none'",
                    )
                    // Denies camera, microphone and geolocation access to the served page.
                    call.response.headers.append("Permissions-Policy", "camera=(), microphone=(), geolocation=()")

                    // Each absent parameter comes back as null, and the three nulls drive the
                    // branch choice below.
                    val code = call.queryParameters["code"]
                    val state = call.queryParameters["state"]
                    val error = call.queryParameters["error"]

                    // The error check comes first, so a redirect carrying both error and code
                    // counts as a failure and the code is ignored.
                    when {
                        error != null -> {
                            // The error is recorded and echoed back as plain text with status 200.
                            OAuthCallbackResult.Failure(error, call.queryParameters["error_description"]).also { result ->
                                resultRef.compareAndSet(null, result)
                                pending.complete(result)
                                call.respondText("OAuth error: $error", status = HttpStatusCode.OK)
                            }
                        }
                        // A missing code or state only gets a 400; nothing is recorded, so await
                        // keeps waiting for another request.
                        code == null || state == null -> {
                            call.respondText("missing code/state", status = HttpStatusCode.BadRequest)
                        }
                        else -> {
                            // The comparison is exact, case-sensitive string equality against a
                            // 64-character lowercase hex digest of the state's UTF-8 bytes, so
                            // expectedStateHash must be in that same form.
                            val hashed = sha256Hex(state)
                            if (hashed != expectedStateHash) {
                                // A single request with the wrong state completes the wait as a
                                // failure; a correct callback arriving afterwards no longer
                                // changes the outcome.
                                OAuthCallbackResult.Failure("state_mismatch", null).also { result ->
                                    resultRef.compareAndSet(null, result)
                                    pending.complete(result)
                                    call.respondText("state mismatch", status = HttpStatusCode.BadRequest)
                                }
                            } else {
                                // Only this branch answers with the HTML completion page instead
                                // of plain text.
                                OAuthCallbackResult.Success(code, state).also { result ->
                                    resultRef.compareAndSet(null, result)
                                    pending.complete(result)
                                    call.respondText(
                                        AUTHORIZATION_RECEIVED_PAGE,
                                        ContentType.Text.Html,
                                        HttpStatusCode.OK,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }.start(wait = false)
        // Stored after launch so stop can reach the running server.
        server = s
        return randomPort
    }

    /** URL the OAuth server should redirect the user agent to. */
    fun redirectUri(): String {
        // Calling this before start raises IllegalStateException, because the port is not known
        // yet.
        val p = portRef.get() ?: throw IllegalStateException("listener not started")
        // The literal host and path match the host and route bound in start.
        return "http://127.0.0.1:$p/callback"
    }

    /** Suspend until the callback is received. */
    suspend fun await(): OAuthCallbackResult = pending.await()

    /** Tear down the embedded server and cancel the scope. */
    fun stop() {
        // The arguments are the grace period and timeout in milliseconds: in-flight requests get
        // up to 500 ms, and shutdown is forced after 1000 ms.
        server?.stop(500, 1000)
        // Cancels the scope, so a caller-supplied scope loses its other jobs too, not just this
        // listener's.
        scope.cancel()
    }

    /**
     * Returns null until a callback records an outcome.
     */
    fun result(): OAuthCallbackResult? = resultRef.get()

    /**
     * ServerSocket(0) asks the operating system for any free port.
     */
    private fun findEphemeralPort(): Int {
        // use closes the probe socket before the number is returned, so the port is free again
        // when Netty binds it.
        ServerSocket(0).use { return it.localPort }
    }

    private fun sha256Hex(input: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        // The state is hashed as UTF-8 bytes, giving a 32-byte digest.
        val digest = md.digest(input.toByteArray(Charsets.UTF_8))
        // "%02x" writes each byte as two lowercase hex digits and keeps leading zeros, with
        // negative bytes treated as unsigned: byte 10 becomes "0a" and byte -1 becomes "ff". The
        // 32-byte digest therefore always yields 64 characters.
        return digest.joinToString("") { "%02x".format(it) }
    }

    private companion object {
        /**
         * This page is served only on success. Its inline script uses history.replaceState to
         * change the address bar to /callback/complete, which keeps the code and state out of the
         * visible URL and the history entry. It then calls window.close after 900 ms; browsers may
         * ignore this for tabs a script did not open, which is why the page includes fallback
         * text. trimIndent strips the common leading indentation from the literal.
         */
        val AUTHORIZATION_RECEIVED_PAGE = """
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
                  <div class="brand" aria-label="Vantor secure sign-in">
                    <span class="brand-word">VANTOR</span>
                    <span class="brand-mode">SECURE SIGN-IN</span>
                  </div>
                  <div class="status-mark" aria-hidden="true">
                    <svg viewBox="0 0 24 24">
                      <path d="M5 12.5 9.25 17 19 7"></path>
                    </svg>
                  </div>
                  <p class="kicker">Authorization received</p>
                  <h1 id="auth-title">Returning to Vantor.</h1>
                  <p class="lead">Vantor is finishing your sign-in and bringing the app forward.</p>
                  <div class="handoff" role="status" aria-live="polite">
                    <span class="handoff-dot" aria-hidden="true"></span>
                    Sign-in handoff in progress
                  </div>
                  <p class="fallback">This auth tab will close automatically. If it remains open, close only this tab and continue in Vantor.</p>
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
