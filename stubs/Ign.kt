// Stand-in for IGN's GéoPlateforme (https://data.geopf.fr): the geocoding search (/geocodage/search)
// and the WMTS tiles (/wmts GetTile), served over HTTPS under that host name (see tls.sh).
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.text.Normalizer
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** One line of places.tsv: a town when [name] is the city, else a street or a numbered address. */
class IgnPlace(val name: String, val postcode: String, val city: String, val lat: Double, val lon: Double) {
    val type = when {
        name == city -> "municipality"
        name.first().isDigit() -> "housenumber"
        else -> "street"
    }
    val label = if (type == "municipality") city else "$name $postcode $city"
    val words = normalize(label)
}

private val DEPARTMENTS = mapOf("14" to "Calvados", "27" to "Eure", "50" to "Manche", "61" to "Orne", "76" to "Seine-Maritime")

/** Lower case, no accents, words separated by single spaces. */
private fun normalize(s: String): String =
    Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}"), "").lowercase()
        .replace(Regex("[^a-z0-9]+"), " ").trim()

private fun readPlaces(file: File): List<IgnPlace> = file.readLines()
    .filter { it.isNotBlank() && !it.startsWith("#") }
    .map { it.split('\t').let { c -> IgnPlace(c[0], c[1], c[2], c[3].toDouble(), c[4].toDouble()) } }

/** Score of [p] for the query words, or null when a word is missing from its label. */
private fun score(p: IgnPlace, words: List<String>): Double? {
    var sum = 0.0
    for (w in words) sum += when {
        p.words.startsWith(w) -> 1.0
        " ${p.words}".contains(" $w") -> 0.8
        p.words.contains(w) -> 0.5
        else -> return null
    }
    // Towns before streets, and shorter labels before longer ones at equal match.
    return sum / words.size * (if (p.type == "municipality") 1.0 else 0.9) - p.label.length / 1000.0
}

private fun searchPlaces(places: List<IgnPlace>, q: String, limit: Int): List<Pair<IgnPlace, Double>> {
    val words = normalize(q).split(' ').filter { it.isNotEmpty() }
    if (words.isEmpty()) return emptyList()
    return places.mapNotNull { p -> score(p, words)?.let { p to it } }
        .sortedByDescending { it.second }.take(limit)
}

private fun geoJson(q: String, limit: Int, found: List<Pair<IgnPlace, Double>>) = buildJsonObject {
    put("type", "FeatureCollection")
    put("version", "draft")
    putJsonArray("features") {
        for ((p, s) in found) add(buildJsonObject {
            put("type", "Feature")
            putJsonObject("geometry") {
                put("type", "Point")
                putJsonArray("coordinates") { add(p.lon); add(p.lat) }
            }
            putJsonObject("properties") {
                put("label", p.label)
                put("score", Math.round(s.coerceIn(0.0, 1.0) * 1000) / 1000.0)
                put("name", p.name)
                put("postcode", p.postcode)
                put("city", p.city)
                val dep = p.postcode.take(2)
                // The real service gives each result its own department and region. Here the
                // region is always Normandie, and a postcode outside the five departments in
                // DEPARTMENTS gets an empty department name.
                put("context", "$dep, ${DEPARTMENTS[dep] ?: ""}, Normandie")
                put("type", p.type)
                put("_type", "address")
            }
        })
    }
    put("query", q)
    put("limit", limit)
}

private fun params(ex: HttpExchange): Map<String, String> =
    ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
        val (k, v) = it.split('=', limit = 2)
        URLDecoder.decode(k, "UTF-8").uppercase() to URLDecoder.decode(v, "UTF-8")
    }

private fun reply(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
    ex.responseHeaders.add("Content-Type", type)
    ex.sendResponseHeaders(code, body.size.toLong())
    ex.responseBody.use { it.write(body) }
}

/** A flat 256×256 tile, light land colour with a thin border on two sides so the grid shows. */
private fun plainTile(): ByteArray {
    val img = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    g.color = Color(0xF2, 0xEF, 0xE9)
    g.fillRect(0, 0, 256, 256)
    g.color = Color(0xD6, 0xD0, 0xC6)
    g.drawLine(255, 0, 255, 255)
    g.drawLine(0, 255, 255, 255)
    g.dispose()
    return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
}

object Ign {
    /** Serves on [host]:[port]; a test JVM passes the address its hosts file gives data.geopf.fr. */
    fun start(port: Int, keystore: File, password: String, placesFile: File,
              host: InetAddress = InetAddress.getLoopbackAddress()): HttpsServer {
        val places = readPlaces(placesFile)
        val ks = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, password.toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, password.toCharArray()) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val tile = plainTile()
        val server = HttpsServer.create(InetSocketAddress(host, port), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        // Unlike the GéoPlateforme search, which looks up the national address and place
        // databases, this stub matches only the places read from the file, ranked by its own word
        // score. Other parameters, such as type, postcode or lat and lon, are ignored here, while
        // the real service uses them to filter or bias its results.
        server.createContext("/geocodage/search") { ex ->
            val p = params(ex)
            val q = p["Q"].orEmpty().trim()
            val limit = p["LIMIT"]?.toIntOrNull() ?: 10
            if (q.length !in 3..200 || limit !in 1..50) {
                reply(ex, 400, "application/json", """{"code":400,"message":"Failed parsing query"}""".toByteArray())
            } else {
                reply(ex, 200, "application/json; charset=utf-8", geoJson(q, limit, searchPlaces(places, q, limit)).toString().toByteArray())
            }
        }
        // Every valid GetTile gets the same plain PNG, whatever LAYER, STYLE, FORMAT or
        // TILEMATRIXSET ask for. The real WMTS returns that layer's map imagery in the requested
        // format and checks tile limits per tile matrix set, not against one 0..20 zoom range.
        server.createContext("/wmts") { ex ->
            val p = params(ex)
            val z = p["TILEMATRIX"]?.toIntOrNull()
            val row = p["TILEROW"]?.toIntOrNull()
            val col = p["TILECOL"]?.toIntOrNull()
            val ok = p["REQUEST"].equals("GetTile", true) && z != null && z in 0..20 &&
                row != null && col != null && row in 0 until (1 shl z) && col in 0 until (1 shl z)
            if (ok) reply(ex, 200, "image/png", tile)
            else reply(ex, 400, "text/plain", "Bad WMTS GetTile request".toByteArray())
        }
        server.executor = Executors.newFixedThreadPool(4)
        server.start()
        return server
    }

    /** Arguments: port (443), keystore (target/stubs/stubs.p12), its password (changeit), places file (stubs/places.tsv). */
    @JvmStatic
    fun main(args: Array<String>) {
        val port = args.getOrNull(0)?.toInt() ?: 443
        start(port, File(args.getOrNull(1) ?: "target/stubs/stubs.p12"), args.getOrNull(2) ?: "changeit",
            File(args.getOrNull(3) ?: "stubs/places.tsv"))
        println("IGN stand-in on https://data.geopf.fr:$port (127.0.0.1)")
    }
}
