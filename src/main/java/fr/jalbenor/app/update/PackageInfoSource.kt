/*
 * Gives a PackageIdentity for the installed package or one read from an archive file; either may
 * be null.
 */
package fr.jalbenor.app.update

import java.io.File
import java.io.IOException
import java.security.NoSuchAlgorithmException

internal interface PackageInfoSource {
    fun installed(): PackageIdentity?

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun archive(file: File): PackageIdentity?
}
