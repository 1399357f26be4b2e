/*
 * Reads a package's name, long version code and the SHA-256 hex fingerprints of its signing
 * certificates, either from an archive file or from the app installed under this context's package
 * name. It wraps them as a PackageIdentity.
 */
package fr.jalbenor.app.update

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import java.io.File

internal class AndroidPackageInfoSource(context: Context) : PackageInfoSource {
    private val manager = context.packageManager
    private val packageName = context.packageName

    override fun archive(file: File): PackageIdentity? {
        val info = manager.getPackageArchiveInfo(file.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
        return info?.let(::identity)
    }

    override fun installed(): PackageIdentity? {
        return runCatching {
            // Any failure to look up the installed package makes this return null instead of
            // throwing.
            identity(manager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES))
        }.getOrNull()
    }

    private fun identity(info: PackageInfo): PackageIdentity {
        // Without signing information the package is reported with no certificates.
        val signing = info.signingInfo
            ?: return PackageIdentity(info.packageName, info.longVersionCode, emptySet())
        // Each content signer is hashed to hex, and the set removes duplicates so comparisons
        // ignore order.
        val signers = signing.apkContentsSigners.map { sha(it.toByteArray()) }.toSet()

        return PackageIdentity(
            name = info.packageName,
            versionCode = info.longVersionCode,
            certificates = signers,
        )
    }
}
