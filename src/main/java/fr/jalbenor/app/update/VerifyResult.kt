/*
 * Outcomes of checking a downloaded APK against its announced hash, package, version and signing
 * certificate, each paired with a French message for the user.
 */
package fr.jalbenor.app.update

enum class VerifyResult(val message: String) {
    OK(""),
    HASH_MISMATCH("Le fichier téléchargé ne correspond pas à la somme SHA-256 annoncée."),
    PACKAGE_MISMATCH("L'APK ne correspond pas à Moto-Pluie."),
    VERSION_MISMATCH("La version de l'APK ne correspond pas à la version annoncée."),
    CERTIFICATE_MISMATCH("La signature de l'APK diffère de celle de l'application installée."),
    UNREADABLE("Impossible de vérifier l'APK téléchargé.")
}
