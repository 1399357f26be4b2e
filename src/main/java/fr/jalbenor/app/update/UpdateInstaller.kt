/*
 * Copies a downloaded APK into a PackageInstaller session and hashes the bytes as it writes them.
 * It commits the session only if the hash matches and neither the caller's abort check nor an
 * active ride stops it. The session id is published to UpdateInstallReceiver before any write, so
 * the receiver can match the status broadcast. On any failure before commit, the session is
 * abandoned, the id is cleared and the error is rethrown.
 */
package fr.jalbenor.app.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import java.io.File
import java.io.IOException
import java.security.MessageDigest

/**
 * Confie l'APK vérifié à une session PackageInstaller en recalculant son SHA-256 pendant la copie ;
 * rien n'est committé si l'utilisateur annule.
 */
class UpdateInstaller(private val context: Context) {

    fun install(file: File, expectedSha256: String, shouldAbort: () -> Boolean) {
        val injector = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            .apply {
                setAppPackageName(context.packageName)
                setSize(file.length())
            }
        val sessionId = injector.createSession(params)
        UpdateInstallReceiver.sessionId.value = sessionId
        var committed = false
        try {
            injector.openSession(sessionId).use { session ->
                file.inputStream().use { input ->
                    session.openWrite(APK_NAME, 0, file.length()).use { output ->
                        val digest = MessageDigest.getInstance("SHA-256")
                        val buffer = ByteArray(32 * 1024)
                        var completed = false
                        // Both checks run before each 32 KiB read, so a cancellation stops the
                        // copy at the next chunk and leaves completed false.
                        while (!shouldAbort() && !UpdateViewModel.rideActive()) {
                            val read = input.read(buffer)
                            if (read < 0) {
                                // Each byte becomes two lowercase hex digits, so expectedSha256
                                // must be lowercase hex to compare equal; the digest covers
                                // exactly the bytes written.
                                val actual = digest.digest().joinToString("") { "%02x".format(it) }
                                if (actual != expectedSha256) {
                                    throw IOException("L'APK a changé depuis sa vérification")
                                }
                                session.fsync(output)
                                completed = true
                                break
                            }
                            output.write(buffer, 0, read)
                            digest.update(buffer, 0, read)
                        }
                        if (!completed) throw IOException("Installation annulée")
                    }
                }
                val callback = Intent(context, UpdateInstallReceiver::class.java)
                    .setAction("fr.jalbenor.app.UPDATE_INSTALL_STATUS")
                // Using sessionId as the request code gives each session its own PendingIntent,
                // and FLAG_MUTABLE lets the installer add status extras.
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    sessionId,
                    callback,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                )
                // This is checked again after the copy because an abort or a ride may begin during
                // fsync, and this is the last point where the session can still be abandoned.
                if (shouldAbort() || UpdateViewModel.rideActive()) {
                    throw IOException("Installation annulée")
                }
                session.commit(pendingIntent.intentSender)
                committed = true
            }
        } catch (error: Exception) {
            // Une session déjà commitée ne doit pas être abandonnée.
            if (!committed) {
                runCatching { injector.abandonSession(sessionId) }
                if (UpdateInstallReceiver.sessionId.value == sessionId) {
                    UpdateInstallReceiver.sessionId.value = null
                }
            }
            throw error
        }
    }

    private companion object {
        const val APK_NAME = "moto-pluie.apk"
    }
}
