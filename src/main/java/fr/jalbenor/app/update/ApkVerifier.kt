/*
 * Checks a downloaded APK against the expected update metadata and the installed app. It compares
 * the file hash first, then package name, version code and signing certificate sets, and any
 * exception counts as UNREADABLE. The file is deleted on every result but OK. The sha helpers turn
 * bytes or a streamed file into lowercase SHA-256 hex.
 */
package fr.jalbenor.app.update

import fr.jalbenor.app.BuildConfig
import java.io.File
import java.security.MessageDigest

internal class ApkVerifier(private val source: PackageInfoSource) {
    fun verify(file: File, info: UpdateInfo): VerifyResult {
        val result = runCatching {
            if (sha(file) != info.sha256) return@runCatching VerifyResult.HASH_MISMATCH
            val archive = source.archive(file) ?: return@runCatching VerifyResult.UNREADABLE
            val installed = source.installed() ?: return@runCatching VerifyResult.UNREADABLE
            when {
                archive.name != BuildConfig.APPLICATION_ID -> VerifyResult.PACKAGE_MISMATCH
                archive.versionCode != info.versionCode.toLong() -> VerifyResult.VERSION_MISMATCH
                // An empty certificate set on either side counts as a mismatch, so two empty sets
                // are never accepted as equal.
                archive.certificates.isEmpty() || installed.certificates.isEmpty() ||
                    archive.certificates != installed.certificates -> VerifyResult.CERTIFICATE_MISMATCH
                else -> VerifyResult.OK
            }
        }.getOrDefault(VerifyResult.UNREADABLE)
        if (result != VerifyResult.OK) file.delete()
        return result
    }
}

fun sha(bytes: ByteArray): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
    return digest.joinToString("") { "%02x".format(it) }
}

fun sha(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val buffer = ByteArray(32_768)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
}
