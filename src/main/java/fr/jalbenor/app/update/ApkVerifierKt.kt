@file:JvmName("ApkVerifierKt")

package fr.jalbenor.app.update

import java.io.File
import java.security.MessageDigest

fun sha(bytes: ByteArray): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
    // Lowercase hex, two characters per byte: 64 characters for SHA-256.
    return digest.joinToString("") { "%02x".format(it) }
}

/**
 * Streams the file in chunks so a large archive is not held in memory; output matches sha(bytes)
 * on the same content.
 */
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
