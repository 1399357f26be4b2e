package fr.jalbenor.app

import android.content.Context
import fr.jalbenor.app.settings.AccessConfig
import fr.jalbenor.app.settings.SettingsStore
import java.io.File
import java.net.InetAddress
import java.nio.file.Files
import stubs.Backend
import stubs.Ign
import stubs.UpdateServer

/**
 * The stand-ins of stubs/ that the app's tests run against, started once per test JVM: IGN (places,
 * tiles) where the hosts file of stubs/tls.sh puts data.geopf.fr, and the backend on a free port,
 * routing on the GraphHopper that build.sh starts.
 */
object Stands {
    /**
     * The same key is given to the backend and written by pair, so requests are accepted.
     */
    const val KEY = "test-key"

    /**
     * Lazy, so the first read starts the server. Port 443 on the resolved address makes the app's
     * usual host name reach it.
     */
    val ign by lazy {
        Ign.start(443, File("target/stubs/stubs.p12"), "changeit", File("stubs/places.tsv"),
            InetAddress.getByName("data.geopf.fr"))
    }

    /** The update server on IGN's server: a copy of the release of stubs/update_apk.sh (version 7), which a test may change. */
    val update by lazy {
        // Copied to a temp dir so a test can change the file without touching the built release.
        File(Files.createTempDirectory("maj").toFile(), "moto-pluie-0.7.apk").also {
            File("target/stubs/update/moto-pluie-0.7.apk").copyTo(it)
            UpdateServer.serve(ign, it, "Alertes de pluie plus précises.")
        }
    }

    /**
     * Port 0 takes any free port. backendUrl reads the one actually bound.
     */
    val backend by lazy { Backend.start(0, KEY, File("stubs/scenario.tsv")) }

    val backendUrl get() = "http://127.0.0.1:${backend.address.port}"

    /**
     * The same form of config link the app accepts when tapped or scanned.
     */
    fun link(key: String = KEY, server: String = backendUrl) = "jalbenor://config?server=$server&key=$key"

    /** Pairs the app with the backend stand-in, as an accepted link would. */
    fun pair(context: Context) {
        SettingsStore(context).access = AccessConfig(backendUrl, KEY)
    }
}
