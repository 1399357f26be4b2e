// Stand-in for the app's update server (https://maj.company.example/moto-maj/app/): `latest.json`, the release
// that UpdateChecker reads, for an APK file it is given, and that file; served over HTTPS from the IGN
// stand-in's server, which the hosts file of tls.sh puts at the same address.
package stubs

import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.security.MessageDigest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object UpdateServer {
    const val PATH = "/moto-maj/app/"

    /**
     * Publishes [apk] with [notes] under [PATH] of [server]. Its version code and name are read by aapt, its
     * size and SHA-256 from the file, at each request of `latest.json`.
     */
    fun serve(server: HttpsServer, apk: File, notes: String) {
        server.createContext(PATH) { ex ->
            val name = ex.requestURI.path.removePrefix(PATH)
            val body = when (name) {
                "latest.json" -> release(apk, notes).toString().toByteArray()
                apk.name -> apk.readBytes()
                else -> null
            }
            if (body == null) ex.sendResponseHeaders(404, -1)
            else {
                ex.responseHeaders.add("Content-Type",
                    if (name == apk.name) "application/vnd.android.package-archive" else "application/json; charset=utf-8")
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.write(body)
            }
            ex.close()
        }
    }

    private fun release(apk: File, notes: String) = buildJsonObject {
        // package: name='fr.jalbenor' versionCode='7' versionName='0.7' …
        val badging = ProcessBuilder("aapt", "dump", "badging", apk.path).start().inputStream.bufferedReader()
            .use { it.readLine() }
        fun field(name: String) = Regex("$name='([^']*)'").find(badging)!!.groupValues[1]
        put("versionCode", field("versionCode").toInt())
        put("version", field("versionName"))
        put("notes", notes)
        put("fileName", apk.name)
        put("size", apk.length())
        put("sha256", MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) })
    }
}
