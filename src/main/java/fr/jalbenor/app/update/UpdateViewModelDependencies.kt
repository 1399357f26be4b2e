/*
 * Gathers every collaborator the update view model calls (preference storage, clock, ride state,
 * update check, download, verification, install, permission checks and package-installer session
 * cleanup) as plain values and function types, so tests can substitute fakes. The production
 * factory builds the real components from an Application and adapts each one to these signatures.
 * Verification and installation are wrapped in the IO dispatcher inside their lambdas, so their
 * blocking work leaves the caller's dispatcher.
 */
package fr.jalbenor.app.update

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import fr.jalbenor.app.BuildConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import java.io.File

/**
 * Collaborators of the update view model, injectable for tests and wired for real use by [production].
 */
internal class UpdateViewModelDependencies(
    val preferences: UpdatePreferences,
    val cacheDir: File,
    val debug: Boolean,
    val now: () -> Long,
    val rideActive: () -> Boolean,
    val check: suspend (Boolean) -> CheckResult,
    val download: suspend (UpdateInfo, (Long, Long) -> Unit) -> File,
    val cancelDownload: () -> Unit,
    val verify: suspend (File, UpdateInfo) -> VerifyResult,
    val install: suspend (File, String, () -> Boolean) -> Unit,
    val canRequestPackageInstalls: () -> Boolean,
    val permissionIntent: () -> Intent,
    val abandonSession: (Int) -> Unit,
    val abandonOrphanedSessions: () -> Unit,
) {
    companion object {
        /** Wires the real components. */
        fun production(application: Application): UpdateViewModelDependencies {
            val prefs = AndroidUpdatePreferences(application)
            // The checker receives the same preferences instance that is exposed as the
            // preferences field, so both read and write one store.
            val checker = UpdateChecker.production(prefs)
            // Downloads land in an "updates" subfolder of the cache, while the cacheDir field
            // exposes the cache root itself.
            val downloader = ApkDownloader(OkHttpClient(), BuildConfig.UPDATE_URL, application.cacheDir.resolve("updates"))
            val verifier = ApkVerifier(AndroidPackageInfoSource(application))
            val installer = UpdateInstaller(application)
            // One PackageInstaller handle serves both single-session abandonment and the orphan
            // sweep.
            val packageInstaller = application.packageManager.packageInstaller
            // The check lambda passes the app's own version code and reads ride state at each
            // call; the orphan sweep abandons every session this app owns, and runCatching
            // discards any exception it throws.
            return UpdateViewModelDependencies(
                preferences = prefs,
                cacheDir = application.cacheDir,
                debug = false,
                now = System::currentTimeMillis,
                rideActive = UpdateViewModel.Companion::rideActive,
                check = { automatic -> checker.check(BuildConfig.VERSION_CODE, UpdateViewModel.rideActive(), automatic) },
                download = { info, onProgress -> downloader.download(info, onProgress) },
                cancelDownload = downloader::cancel,
                verify = { apk, info -> withContext(Dispatchers.IO) { verifier.verify(apk, info) } },
                install = { apk, expectedSha256, abort ->
                    withContext(Dispatchers.IO) { installer.install(apk, expectedSha256, abort) }
                },
                canRequestPackageInstalls = { application.packageManager.canRequestPackageInstalls() },
                permissionIntent = {
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${application.packageName}"),
                    )
                },
                abandonSession = packageInstaller::abandonSession,
                abandonOrphanedSessions = {
                    runCatching { packageInstaller.mySessions.forEach { info -> packageInstaller.abandonSession(info.sessionId) } }
                },
            )
        }
    }
}
