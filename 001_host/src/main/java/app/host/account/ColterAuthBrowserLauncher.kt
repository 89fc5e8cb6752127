package app.host.account

import java.io.File
import java.nio.file.Files
import java.nio.file.Path

object ColterAuthBrowserLauncher {
  const val CHROME_EXECUTABLE = "/Applications/Google Chrome.app/Contents/MacOS/Google Chrome"
  const val USER_DATA_DIR_FLAG = "--user-data-dir"
  const val INCOGNITO_FLAG = "--incognito"
  const val NEW_WINDOW_FLAG = "--new-window"
  const val NO_FIRST_RUN_FLAG = "--no-first-run"
  const val NO_DEFAULT_BROWSER_CHECK_FLAG = "--no-default-browser-check"
  const val LANDING_TAB_URL = "about:blank"

  const val PROFILE_DIR_NAME = "auth-browser-profile"

  // Lock entry Chrome keeps in a profile directory while an instance owns
  // that profile; a symlink whose target ends in the owning PID.
  const val SINGLETON_LOCK_NAME = "SingletonLock"

  private val defaultRunner = ProcessRunner { command ->
    runCatching {
      val process = ProcessBuilder(command)
        .redirectErrorStream(true)
        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
        .start()
      // Verify Chrome stayed up rather than exiting during startup, without
      // waiting out its interactive session. Verification is best-effort; a
      // launched process is never killed for outliving the window.
      Thread.sleep(1_500)
      // A process still alive after the wait reports 0. Otherwise its exit code is used. Any
      // exception while starting or sleeping yields -1.
      if (process.isAlive) 0 else process.exitValue()
    }.getOrDefault(-1)
  }

  /**
   * APP_DATA_DIR overrides the per-user application-support directory. The result is always
   * absolute.
   */
  fun profileDirectory(appDataDir: String? = System.getenv("APP_DATA_DIR")): String =
    File(appDataDir ?: defaultDataDir(), PROFILE_DIR_NAME).absolutePath

  fun arguments(
    authorizationUrl: String,
    profileDir: String = profileDirectory(),
    chromeExecutable: String = CHROME_EXECUTABLE,
    reuseExistingWindow: Boolean = false,
  ): List<String> = buildList {
    add(chromeExecutable)
    add("$USER_DATA_DIR_FLAG=$profileDir")
    add(NO_FIRST_RUN_FLAG)
    add(NO_DEFAULT_BROWSER_CHECK_FLAG)
    add(INCOGNITO_FLAG)
    if (!reuseExistingWindow) {
      // A new window with a blank landing tab; when reusing an existing
      // window only the URL is passed.
      add(NEW_WINDOW_FLAG)
      add(LANDING_TAB_URL)
    }
    add(authorizationUrl)
  }

  fun open(
    authorizationUrl: String,
    runner: ProcessRunner = defaultRunner,
    chromeExecutable: String = CHROME_EXECUTABLE,
  ): Result {
    val profileDir = profileDirectory()
    val command = arguments(
      authorizationUrl = authorizationUrl,
      profileDir = profileDir,
      chromeExecutable = chromeExecutable,
      reuseExistingWindow = profileHasActiveBrowser(profileDir),
    )
    return launch(command, runner, chromeExecutable)
  }

  private fun launch(
    command: List<String>,
    runner: ProcessRunner,
    chromeExecutable: String,
  ): Result {
    // A missing or non-executable binary gives Unavailable without running the command.
    if (!File(chromeExecutable).canExecute()) return Result.Unavailable
    return if (runner.run(command) == 0) Result.Opened else Result.Unavailable
  }

  /**
   * Detects a live Chrome instance on [profileDir] via Chrome's profile
   * singleton lock. Any doubt resolves to `false`, so the caller performs a
   * fresh launch.
   */
  internal fun profileHasActiveBrowser(
    profileDir: String,
    processArguments: (Long) -> List<String>? = ::runningProcessArguments,
  ): Boolean {
    val lock = Path.of(profileDir, SINGLETON_LOCK_NAME)
    if (!Files.isSymbolicLink(lock)) return false
    // The lock's target ends in `-<pid>`; an unparsable suffix counts as no
    // active browser.
    val pid = runCatching { Files.readSymbolicLink(lock).fileName.toString().substringAfterLast('-').toLong() }
      .getOrNull() ?: return false
    val commandLine = processArguments(pid) ?: return false
    // PIDs can be reused, so the process must also have been started with this profile directory.
    // The comparison uses the absolute path that profileDirectory() supplies to arguments().
    return commandLine.contains("$USER_DATA_DIR_FLAG=${File(profileDir).absolutePath}")
  }

  private fun runningProcessArguments(pid: Long): List<String>? {
    // An unknown or exited process, or arguments the platform does not report, give null and so a
    // fresh launch.
    val handle = ProcessHandle.of(pid).orElse(null) ?: return null
    if (!handle.isAlive) return null
    return handle.info().arguments().orElse(null)?.toList()
  }

  private fun defaultDataDir(): String =
    File(System.getProperty("user.home"), "Library/Application Support/Colter").absolutePath

  sealed interface Result {
    data object Opened : Result
    data object Unavailable : Result
  }

  fun interface ProcessRunner {
    fun run(arguments: List<String>): Int
  }
}
