package fr.jalbenor.core.report

import fr.jalbenor.core.geo.LatLon
import java.time.Instant
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Position du SOLEIL (éphéméride simple). Pas d'horizon réel (relief/bâti ignorés).
 * Nuit = soleil sous l'horizon.
 */
object SolarPosition {

    /** Soleil sous cet angle d'élévation = nuit (0° nominal, ~0,833° avec la réfraction). */
    const val NIGHT_BELOW_DEG = -0.833

    /** Position du soleil à ce point/instant. */
    fun at(p: LatLon, t: Instant): Sun {
        // Unix seconds to Julian date, then days since J2000.0. For epoch 0, d = 0.5 − 10957 =
        // −10956.5.
        val d = t.epochSecond / 86_400.0 + 2_440_587.5 - 2_451_545.0   // jours depuis J2000.0
        val lMean = norm360(280.460 + 0.9856474 * d)
        val gMean = Math.toRadians(norm360(357.528 + 0.9856003 * d))
        val eclLon = Math.toRadians(
            lMean + 1.915 * sin(gMean) + 0.020 * sin(2 * gMean),
        )
        val obliq = Math.toRadians(23.439 - 0.0000004 * d)

        val ra = atan2(cos(obliq) * sin(eclLon), cos(eclLon))
        val dec = asin(sin(obliq) * sin(eclLon))

        // Sidereal time in hours times 15 gives degrees; adding longitude (east positive) gives
        // local time, which is not wrapped again and is handled by norm180 below.
        val lmst = norm360((18.697374558 + 24.06570982441908 * d) * 15.0) + p.lon
        val hourAngle = Math.toRadians(norm180(lmst - Math.toDegrees(ra)))
        val lat = Math.toRadians(p.lat)

        // Altitude is compared against NIGHT_BELOW_DEG.
        val alt = asin(sin(lat) * sin(dec) + cos(lat) * cos(dec) * cos(hourAngle))
        val az = atan2(
            -cos(dec) * sin(hourAngle),
            sin(dec) * cos(lat) - cos(dec) * sin(lat) * cos(hourAngle),
        )
        // atan2 yields −180..180, so the azimuth is folded into 0..360.
        return Sun(elevationDeg = Math.toDegrees(alt), azimuthDeg = norm360(Math.toDegrees(az)))
    }

    /**
     * Kotlin % keeps the dividend's sign (−30 % 360 = −30), hence the +360 before the second
     * modulo.
     */
    private fun norm360(deg: Double): Double = ((deg % 360.0) + 360.0) % 360.0

    private fun norm180(deg: Double): Double =
        norm360(deg).let { if (it > 180.0) it - 360.0 else it }
}
