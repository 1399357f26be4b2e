package fr.jalbenor.app.settings

import java.net.URI
import java.net.URISyntaxException
import java.net.URLDecoder
import java.util.Locale

/**
 * Rider access pairing, read from a URI `jalbenor://config?server=<url>&key=<api-key>`.
 *
 * The API key MUST never reach the logs: [toString] redacts it.
 */
data class AccessConfig(val serverUrl: String, val apiKey: String) {

    /**
     * The key is masked so that logging or string templates over an AccessConfig never print the
     * credential.
     */
    override fun toString(): String = "AccessConfig(serverUrl=$serverUrl, apiKey=***)"

    companion object {
        private const val PREFIX = "jalbenor://config?"

        /**
         * Parses the pairing payload, or returns null if it is not a JalbeNor pairing code or is
         * incomplete (no key, or a server URL failing the [validServerUrl] rules) — the
         * malformed-QR guard.
         */
        fun parse(uri: String): AccessConfig? {
            val trimmed = uri.trim()
            if (!trimmed.startsWith(PREFIX)) return null
            // Everything after '#' is a fragment, so it is cut off before the query is split into
            // parameters.
            val queryPart = trimmed.substring(PREFIX.length).substringBefore('#')
            val params = queryPart.split('&')
                .mapNotNull { pair ->
                    val eq = pair.indexOf('=')
                    // A bare token with no '=' carries no value and is skipped, not treated as an
                    // empty value.
                    if (eq < 0) return@mapNotNull null
                    try {
                        // Only the value is percent-decoded; the name is compared raw, so an
                        // encoded "key" name is not recognised.
                        pair.substring(0, eq) to
                            URLDecoder.decode(pair.substring(eq + 1), Charsets.UTF_8)
                    } catch (_: IllegalArgumentException) {
                        // URLDecoder rejects malformed percent-escapes (e.g. "%"); such a
                        // parameter is dropped instead of failing the whole parse.
                        null
                    }
                }
                .toMap()

            // A missing parameter becomes an empty string, which fails the checks below instead of
            // throwing.
            val server = params["server"]?.trim().orEmpty()
            val apiKey = params["key"]?.trim().orEmpty()
            if (apiKey.isEmpty() || !validServerUrl(server)) return null
            return AccessConfig(serverUrl = server, apiKey = apiKey)
        }
    }
}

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
