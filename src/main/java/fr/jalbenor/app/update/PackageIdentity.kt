/*
 * Package name, version code and certificates; data-class equality ignores certificate order,
 * being a set.
 */
package fr.jalbenor.app.update

internal data class PackageIdentity(
    val name: String,
    val versionCode: Long,
    val certificates: Set<String>,
)
