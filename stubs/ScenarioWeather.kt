// Stand-in for the backend's weather source (forecast grids and rain radar): the rain cells of a scenario
// file (scenario.tsv), timed from the server's start, served to the planner as the library's GridWeatherField
// and to the radar images (Backend.kt) as rain intensities.
package stubs

import fr.jalbenor.core.geo.BoundingBox
import fr.jalbenor.core.geo.Geo
import fr.jalbenor.core.geo.LatLon
import fr.jalbenor.core.weather.GridWeatherField
import fr.jalbenor.core.weather.WeatherField
import fr.jalbenor.core.weather.WeatherProvider
import java.io.File
import java.time.Instant
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin

/** One rain cell of the scenario: centre at minute 0, moving toward [headingDeg] at [speedKmh]. */
class RainCell(
    val lat: Double, val lon: Double, val radiusKm: Double, val peakMmH: Double, val thunder: Boolean,
    val startMin: Double, val endMin: Double, val headingDeg: Double, val speedKmh: Double,
)

/** The rain cells and the instant their minutes count from. */
class Scenario(val cells: List<RainCell>, val t0: Instant) {

    /** A cell where it is at one instant. */
    class Spot(val centre: LatLon, val cell: RainCell)

    /** The cells raining at [t], each at its position then. */
    fun at(t: Instant): List<Spot> {
        val min = (t.epochSecond - t0.epochSecond) / 60.0
        return cells.filter { min >= it.startMin && min < it.endMin }.map { c ->
            val km = c.speedKmh * min / 60.0
            val h = Math.toRadians(c.headingDeg)
            val lat = c.lat + km * cos(h) * 1000 / Geo.METERS_PER_DEG_LAT
            Spot(LatLon(lat, c.lon + km * sin(h) * 1000 / (Geo.METERS_PER_DEG_LAT * cos(Math.toRadians(lat)))), c)
        }
    }

    /** Rain (mm/h) at [p] from [spots]: each cell peaks at its centre and stops at its radius; cells add up. */
    fun rain(spots: List<Spot>, p: LatLon): Double = spots.sumOf {
        val d = Geo.distanceM(it.centre, p) / 1000 / it.cell.radiusKm
        if (d < 1) it.cell.peakMmH * (1 - d * d) else 0.0
    }

    /** Whether a thundery cell covers [p]. */
    fun thunder(spots: List<Spot>, p: LatLon): Boolean =
        spots.any { it.cell.thunder && Geo.distanceM(it.centre, p) < it.cell.radiusKm * 1000 }

    companion object {
        /** Reads the blank-separated lines of [file] (see scenario.tsv), `#` lines aside. */
        fun read(file: File, t0: Instant): Scenario = Scenario(file.readLines()
            .filter { it.isNotBlank() && !it.trimStart().startsWith("#") }
            .map { line ->
                val f = line.trim().split(Regex("\\s+"))
                require(f.size == 10) { "Ligne de scénario invalide : $line" }
                val n = f.drop(1).map { it.toDoubleOrNull() }
                RainCell(n[0]!!, n[1]!!, n[2]!!, n[3]!!, f[5] == "yes", n[5]!!, n[6]!!, n[7]!!, n[8]!!)
            }, t0)
    }
}

/**
 * A [WeatherProvider] that samples the [scenario] over the asked area every 15 minutes, on a grid of the asked
 * spacing or finer (2 km at most, as a forecast model's native grid); a thundery cell carries WMO code 95. Its
 * run is taken as issued at the last quarter hour.
 */
class ScenarioWeather(private val scenario: Scenario, private val clock: () -> Instant) : WeatherProvider {
    override fun fetch(area: BoundingBox, from: Instant, to: Instant, spacingM: Double): WeatherField {
        val dLat = minOf(spacingM, NATIVE_M) / Geo.METERS_PER_DEG_LAT
        val dLon = dLat / cos(Math.toRadians((area.minLat + area.maxLat) / 2))
        val rows = ceil((area.maxLat - area.minLat) / dLat).toInt() + 1
        val cols = ceil((area.maxLon - area.minLon) / dLon).toInt() + 1
        val start = Instant.ofEpochSecond(Math.floorDiv(from.epochSecond, STEP_S) * STEP_S)
        val steps = ceil((to.epochSecond - start.epochSecond).toDouble() / STEP_S).toInt() + 1
        val rain = Array(rows * cols) { FloatArray(steps) }
        val codes = Array(rows * cols) { IntArray(steps) }
        for (k in 0 until steps) {
            val spots = scenario.at(start.plusSeconds(k * STEP_S))
            for (cell in 0 until rows * cols) {
                val p = LatLon(area.minLat + cell / cols * dLat, area.minLon + cell % cols * dLon)
                rain[cell][k] = scenario.rain(spots, p).toFloat()
                // Outside a thundery cell the code is always 0, even where rain is falling. WMO
                // weather codes give rain its own codes (61 to 65), and they also have 96 and 99
                // for thunder with hail.
                codes[cell][k] = if (scenario.thunder(spots, p)) 95 else 0
            }
        }
        val issued = Instant.ofEpochSecond(Math.floorDiv(clock().epochSecond, STEP_S) * STEP_S)
        return GridWeatherField(area.minLat, area.minLon, dLat, dLon, rows, cols, start, STEP_S, rain, codes, issued)
    }

    private companion object {
        const val STEP_S = 900L
        const val NATIVE_M = 2_000.0
    }
}
