package fr.jalbenor.core

import fr.jalbenor.core.geo.BoundingBox
import fr.jalbenor.core.geo.Geo
import fr.jalbenor.core.geo.LatLon
import fr.jalbenor.core.routing.AvoidArea
import fr.jalbenor.core.routing.RoadSettings
import fr.jalbenor.core.routing.Route
import fr.jalbenor.core.routing.Router
import fr.jalbenor.core.weather.GridWeatherField
import fr.jalbenor.core.weather.WeatherField
import fr.jalbenor.core.weather.WeatherProvider
import java.time.Instant

/** Shared fixtures: a 0.1° grid over lat 44.5..45.9, lon 4.5..6.4, steps of 15 min from T0 − 1 h. */
val T0: Instant = Instant.parse("2024-06-01T08:00:00Z")

/**
 * Shorthand for LatLon.
 */
fun ll(lat: Double, lon: Double) = LatLon(lat, lon)

/** A polyline ridden at constant [kmh]. */
fun line(vararg pts: LatLon, kmh: Double = 60.0): Route {
    val m = pts.toList().zipWithNext { a, b -> Geo.distanceM(a, b) }.sum()
    // One segment over the whole line; m / (km/h ÷ 3.6) × 1000 is milliseconds, e.g. 1000 m at 60
    // km/h gives 60 000.
    return Route.fromGeometry(pts.toList(), listOf(Triple(0, pts.size - 1, (m / (kmh / 3.6) * 1000).toLong())))
}

/** Direct line due east along lat 45 (≈ 79 km, 79 min) and a dry detour through lat 45.15. */
val DIRECT = line(ll(45.0, 5.0), ll(45.0, 5.5), ll(45.0, 6.0))
val DETOUR = line(ll(45.0, 5.0), ll(45.15, 5.5), ll(45.0, 6.0))

/** Rain in mm/h at each cell centre and step start; 20 mm/h or more carries a thunder code. */
fun grid(issuedAt: Instant? = T0.minusSeconds(3600), deg: Double = 0.1, rain: (LatLon, Instant) -> Float): GridWeatherField {
    // At 0.1°: 15 rows and 20 columns; at 0.02°: 75 and 100.
    val rows = Math.round(1.5 / deg).toInt(); val cols = Math.round(2.0 / deg).toInt(); val start = T0.minusSeconds(3600)
    val r = Array(rows * cols) { c ->
        val p = ll(44.5 + c / cols * deg, 4.5 + c % cols * deg)
        // 48 steps of 15 min: 12 h from T0 − 1 h.
        FloatArray(48) { k -> rain(p, start.plusSeconds(k * 900L)) }
    }
    // Thunder codes are derived from the rain, so a test sets storms through the rain value alone.
    val codes = Array(rows * cols) { c -> IntArray(48) { k -> if (r[c][k] >= 20f) 95 else 0 } }
    return GridWeatherField(44.5, 4.5, deg, deg, rows, cols, start, 900, r, codes, issuedAt)
}

/** Rain of [mm] on lat 45.0 between [lonFrom] and [lonTo], before [until]. */
fun band(lonFrom: Double, lonTo: Double, mm: Float = 2f, until: Instant = Instant.MAX) =
    grid { p, t -> if (p.lat in 44.95..45.05 && p.lon in lonFrom - 1e-6..lonTo + 1e-6 && t < until) mm else 0f }

/**
 * By default: direct when nothing is avoided, the detour otherwise.
 */
class FakeRouter(val pick: (List<AvoidArea>) -> Route = { if (it.isEmpty()) DIRECT else DETOUR }) : Router {
    // One entry per route request, in call order.
    val calls = mutableListOf<List<AvoidArea>>()
    override fun route(from: LatLon, to: LatLon, avoid: List<AvoidArea>, road: RoadSettings): Route {
        calls += avoid
        return pick(avoid)
    }
}

class FixedWeather(val field: () -> WeatherField) : WeatherProvider {
    /**
     * Area and time are ignored; field() runs on every fetch, so it may vary or throw from one
     * call to the next.
     */
    override fun fetch(area: BoundingBox, from: Instant, to: Instant, spacingM: Double) = field()
}
