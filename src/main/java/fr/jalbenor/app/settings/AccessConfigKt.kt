@file:JvmName("AccessConfigKt")

package fr.jalbenor.app.settings

import java.net.URI
import java.net.URISyntaxException
import java.util.Locale

/** Hosts for which cleartext (http) is kept — emulator host loopback and local dev. */
private val CLEARTEXT_HOSTS = setOf("localhost", "127.0.0.1", "10.0.2.2")

/**
 * Scanned server URLs must be trustworthy: `https` with a host, or `http` ONLY for known local
 * hosts. Blocks cleartext credential leakage by a malicious QR.
 *
 * Host check uses [URI] parsing, not a string prefix (`localhost@evil.example` is a host of
 * `evil.example`), and rejects userinfo outright.
 */
internal fun validServerUrl(url: String): Boolean {
    val uri = try {
        URI(url.trim())
    } catch (_: URISyntaxException) {
        return false
    }
    // Any userinfo is refused, even for an otherwise valid https host.
    if (uri.userInfo != null) return false
    // URI leaves host null for opaque or host-less forms such as "https:foo", which are rejected
    // here.
    val host = uri.host?.lowercase(Locale.ROOT) ?: return false
    if (host.isBlank()) return false
    return when (uri.scheme?.lowercase(Locale.ROOT)) {
        "https" -> true
        "http" -> host in CLEARTEXT_HOSTS
        else -> false
    }
}
