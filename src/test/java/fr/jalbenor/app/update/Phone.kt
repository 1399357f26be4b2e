package fr.jalbenor.app.update

import android.app.ApplicationPackageManager
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.io.File
import java.util.jar.JarFile
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowSigningInfo

/**
 * The phone's part of an update, which Robolectric lacks (its package parser fails on any APK): reading an
 * APK's package name and version (aapt) and its signing certificate (the JAR signature of stubs/update_apk.sh),
 * and the installed app. Tests and the start take it with `@Config(shadows = [Phone::class])`.
 */
@Implements(ApplicationPackageManager::class, isInAndroidSdk = false)
class Phone : ShadowApplicationPackageManager() {
    /**
     * Any parse failure gives null, which is what getPackageArchiveInfo returns for an unreadable
     * archive.
     */
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? =
        runCatching { parse(File(archiveFilePath)) }.getOrNull()

    companion object {
        /** The served release, version 7, and the same APK signed by another key. */
        val release = File("target/stubs/update/moto-pluie-0.7.apk")
        val otherKey = File("target/stubs/other/moto-pluie-0.7.apk")

        private fun parse(apk: File): PackageInfo {
            // package: name='fr.jalbenor' versionCode='7' versionName='0.7' …
            val badging = ProcessBuilder("aapt", "dump", "badging", apk.path).start().inputStream.bufferedReader()
                .use { it.readLine() }
            // A missing field throws here; getPackageArchiveInfo turns that into null, while
            // install() lets it through.
            fun field(name: String) = Regex("$name='([^']*)'").find(badging)!!.groupValues[1]
            // true turns on signature verification, without which codeSigners stays null.
            val certificates = JarFile(apk, true).use { jar ->
                val entry = jar.getJarEntry("AndroidManifest.xml")
                jar.getInputStream(entry).use { it.readAllBytes() } // read in full, the signers are known
                // The first certificate of a CertPath is the signer's own, not its issuer's.
                entry.codeSigners.map { Signature(it.signerCertPath.certificates.first().encoded) }
            }
            return PackageInfo().apply {
                packageName = field("name")
                longVersionCode = field("versionCode").toLong()
                signingInfo = SigningInfo().also {
                    // SigningInfo offers no public setter, so the signatures go in through its
                    // shadow.
                    Shadow.extract<ShadowSigningInfo>(it).setSignatures(certificates.toTypedArray())
                }
            }
        }

        /** The installed app: version 6, signed by the release's key; [canInstall]: its right to install apps. */
        fun install(context: Context, canInstall: Boolean = true) {
            val manager = shadowOf(context.packageManager)
            // Edits the info the shadow manager returns for this app; version 6 is one below the
            // release, so 7 is offered.
            manager.getInternalMutablePackageInfo(context.packageName).apply {
                longVersionCode = 6
                signingInfo = parse(release).signingInfo
            }
            // With false, the install step opens the system setting for the right instead of
            // installing.
            manager.setCanRequestPackageInstalls(canInstall)
        }
    }
}
