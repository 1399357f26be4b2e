package fr.jalbenor.app.update

import java.io.File

internal class ApkVerifier(private val source: PackageInfoSource) {
    fun verify(file: File, info: UpdateInfo): VerifyResult {
        // Any exception while hashing or reading package info becomes UNREADABLE.
        val result = runCatching {
            // The hash is checked before parsing the archive, so a mismatching file is never read
            // as a package.
            if (sha(file) != info.sha256) return@runCatching VerifyResult.HASH_MISMATCH
            val archive = source.archive(file) ?: return@runCatching VerifyResult.UNREADABLE
            val installed = source.installed() ?: return@runCatching VerifyResult.UNREADABLE
            when {
                archive.name != "fr.jalbenor" -> VerifyResult.PACKAGE_MISMATCH
                archive.versionCode != info.versionCode.toLong() -> VerifyResult.VERSION_MISMATCH
                // Empty certificate sets never match, even when both sides are empty.
                archive.certificates.isEmpty() || installed.certificates.isEmpty() ||
                    archive.certificates != installed.certificates -> VerifyResult.CERTIFICATE_MISMATCH
                else -> VerifyResult.OK
            }
        }.getOrDefault(VerifyResult.UNREADABLE)
        // Every rejected file is deleted, so a failed archive is never installed later.
        if (result != VerifyResult.OK) file.delete()
        return result
    }
}
