// Stand-in for the app's own backend (the server of AccessConfig), the API that fr.jalbenor.app.net calls, over
// plain HTTP on 127.0.0.1. It does the work with the library: RainPlanner, TripPreparer, TripReporter and
// RideDecider, routing on the real GraphHopper of graphhopper.sh, with the rain cells of a scenario file
// (ScenarioWeather.kt) and the shelters of shelters.tsv. backend.sh starts both.
//
// Every call carries the header X-Api-Key; JSON through apiJson; errors are an ErrorDto with 401 (refused key),
// 400 (bad request or no route between the points), 503 (GraphHopper unavailable) or 500 (other failure).
//   GET  /api/key           200 {} when the key is the one the server was started with
//   POST /api/plan          PlanRequest -> PlanResponse
//   POST /api/ride          RideUpdateRequest -> RideUpdateResponse
//   GET  /api/rain/frames   {"source": label, "frames": [{"id", "time" (ISO instant), "radar"}]}, oldest first
//   GET  /api/rain/image?frame=ID&south=&west=&north=&east=&width=PX
//                           PNG of rain intensity over exactly that box, PX wide, rows in Web Mercator
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import fr.jalbenor.core.api.BestShiftDto
import fr.jalbenor.core.api.CandidateTripReport
import fr.jalbenor.core.api.ErrorDto
import fr.jalbenor.core.api.PlanCandidateDto
import fr.jalbenor.core.api.PlanRequest
import fr.jalbenor.core.api.PlanResponse
import fr.jalbenor.core.api.RideUpdateRequest
import fr.jalbenor.core.api.RideUpdateResponse
import fr.jalbenor.core.api.SettingsDto
import fr.jalbenor.core.api.ZoneDto
import fr.jalbenor.core.api.apiJson
import fr.jalbenor.core.geo.LatLon
import fr.jalbenor.core.planner.Candidate
import fr.jalbenor.core.planner.Confidence
import fr.jalbenor.core.planner.ConfidenceLevel
import fr.jalbenor.core.planner.RainPlanner
import fr.jalbenor.core.planner.RiderSettings
import fr.jalbenor.core.planner.TripPreparer
import fr.jalbenor.core.planner.WazeStages
import fr.jalbenor.core.report.ShelterPlaceNamer
import fr.jalbenor.core.report.TripReporter
import fr.jalbenor.core.ride.DecisionKind
import fr.jalbenor.core.ride.RideContext
import fr.jalbenor.core.ride.RideDecider
import fr.jalbenor.core.routing.GraphHopperClient
import fr.jalbenor.core.routing.RoadSettings
import fr.jalbenor.core.routing.Route
import fr.jalbenor.core.routing.Router
import fr.jalbenor.core.routing.RoutingException
import fr.jalbenor.core.routing.RoutingUnavailableException
import fr.jalbenor.core.shelter.ShelterIndex
import fr.jalbenor.core.weather.WeatherField
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.format.DateTimeParseException
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.ln
import kotlin.math.roundToInt
import kotlin.math.sinh
import kotlin.math.tan
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

private class HttpError(val code: Int, message: String) : RuntimeException(message)

/** Rain (mm/h) upper bounds and colours of the legend of app/ui/map/RainControls.kt. */
private val LEGEND = listOf(1.0 to 0xFF9EC9FF, 3.0 to 0xFF4A90E2, 7.0 to 0xFF2ECC71, 15.0 to 0xFFF1C40F,
    30.0 to 0xFFE67E22, Double.MAX_VALUE to 0xFFE74C3C)

/** The rider's settings: the request's where given, the library's defaults elsewhere. */
private fun riderSettings(s: SettingsDto?): RiderSettings {
    val d = RiderSettings()
    val road = RoadSettings()
    return RiderSettings(
        maxDetourPct = s?.maxDetourPct ?: d.maxDetourPct,
        tolerance = s?.tolerance ?: d.tolerance,
        road = RoadSettings(s?.avoidMotorways ?: road.avoidMotorways, s?.avoidTolls ?: road.avoidTolls, s?.curviness ?: road.curviness),
        maxShelterWaitMin = s?.maxShelterWaitMin ?: d.maxShelterWaitMin,
    )
}

private fun Route.line(): List<LatLon> = points.map { it.pos }
private fun Route.km(): Double = distanceM / 1000
private fun pct(value: Double, ref: Double): Double = (value / ref - 1) * 100
private fun mercY(lat: Double): Double = ln(tan(PI / 4 + Math.toRadians(lat) / 2))

private class Api(val scenario: Scenario, val shelters: ShelterIndex, val router: Router, val clock: () -> Instant) {
    val weather = ScenarioWeather(scenario, clock)

    fun plan(req: PlanRequest): PlanResponse {
        val departure = req.departure?.let { parseInstant(it) } ?: clock()
        val rider = riderSettings(req.settings)
        // Alternatives are searched up to the app's detour slider (50 %): `optimal` may lie beyond the rider's limit.
        val settings = rider.plannerSettings().copy(
            searchMaxDetourPct = maxOf(rider.maxDetourPct, SEARCH_DETOUR_PCT), departureStripShiftsMin = STRIP_MIN)
        val planner = RainPlanner(router, weather, settings, clock = clock)
        val prep = TripPreparer(planner).prepare(req.from, req.to, departure, rider)
        val reporter = TripReporter(planner, ShelterPlaceNamer(shelters), clock)
        val plan = prep.plan
        val best = plan.best
        val direct = plan.reference.route
        val known = plan.weatherAvailable
        val candidates = plan.candidates.map { c ->
            val own = reporter.report(
                prep.copy(plan = plan.copy(best = c), bestShift = prep.bestShift.takeIf { c === best }), forCandidate = true)
            PlanCandidateDto(
                id = c.label,
                durationS = c.route.durationS.roundToInt(),
                lengthKm = c.route.km(),
                detourTimePct = pct(c.route.durationS, direct.durationS),
                detourKmPct = pct(c.route.distanceM, direct.distanceM),
                rainMinutes = own.profile?.proposed?.rainMin,
                rainKm = c.exposure.rainKm.takeIf { known },
                storm = c.exposure.stormKm > 0,
                confidence = confidence(c, plan.departure, prep.field),
                route = c.route.line(),
                stages = WazeStages.place(c.route, direct),
                report = CandidateTripReport(own.verdict, own.profile?.proposed, own.events, own.checkpoints),
                stormKm = c.exposure.stormKm,
                weatherMissing = c.exposure.weatherMissing,
                exposureScore = c.exposure.score.takeIf { it.isFinite() },
                durationExactS = c.route.durationS,
            )
        }
        return PlanResponse(
            route = best.route.line(),
            directRoute = direct.line(),
            lengthKm = best.route.km(),
            durationMin = (best.route.durationS / 60).roundToInt(),
            detourTimePct = pct(best.route.durationS, direct.durationS),
            rainKm = best.exposure.rainKm.takeIf { known },
            stormKm = best.exposure.stormKm.takeIf { known },
            confidence = plan.confidence,
            weatherAvailable = known,
            stages = prep.stages,
            bestShift = prep.bestShift?.let { BestShiftDto(it.departure.toString()) },
            report = reporter.report(prep),
            zones = plan.avoidAreas.map { (area, severity) -> ZoneDto(severity, area.ring) },
            optimal = plan.optimal.label,
            candidates = candidates,
        )
    }

    /** As the planner rates its best candidate: at the first wet point, or at the arrival when dry. */
    fun confidence(c: Candidate, departure: Instant, field: WeatherField?): ConfidenceLevel {
        if (field == null) return ConfidenceLevel.LOW
        val target = c.exposure.wetPoints.minOfOrNull { it.second } ?: departure.plusSeconds(c.route.durationS.toLong())
        return Confidence.withUnknown(
            Confidence.of(field.issuedAtFor(target) ?: clock(), target, c.exposure.stormKm > 0), c.exposure.unknownKm)
    }

    fun ride(req: RideUpdateRequest): RideUpdateResponse {
        val rider = riderSettings(req.settings)
        val planner = RainPlanner(router, weather, rider.plannerSettings(), clock = clock)
        val out = RideDecider(planner, shelters, rider)
            .decide(RideContext(req.position, clock(), req.equipped, req.previous), req.destination)
        return RideUpdateResponse(out.decision, WazeStages.place(out.route, out.direct), out.confidence,
            out.decision.kind != DecisionKind.NO_WEATHER, out.ahead, out.route.line())
    }

    /** Radar every 10 min over the last hour, then forecast every 15 min for 2 h; ids are epoch seconds. */
    fun frames(): String {
        val last = Math.floorDiv(clock().epochSecond, RADAR_STEP_S) * RADAR_STEP_S
        val times = (-6..0).map { last + it * RADAR_STEP_S to true } + (1..8).map { last + it * FORECAST_STEP_S to false }
        return buildJsonObject {
            put("source", "Source : scénario de pluie de test")
            putJsonArray("frames") {
                for ((t, radar) in times) addJsonObject {
                    put("id", t.toString())
                    put("time", Instant.ofEpochSecond(t).toString())
                    put("radar", radar)
                }
            }
        }.toString()
    }

    fun image(q: Map<String, String>): ByteArray {
        fun num(k: String) = q[k]?.toDoubleOrNull() ?: throw HttpError(400, "Paramètre $k absent ou invalide")
        val t = q["frame"]?.toLongOrNull()?.let { Instant.ofEpochSecond(it) } ?: throw HttpError(400, "Image inconnue")
        val (south, west, north, east) = listOf(num("south"), num("west"), num("north"), num("east"))
        val width = num("width").toInt()
        if (!(-85 <= south && south < north && north <= 85 && -180 <= west && west < east && east <= 180 && width in 1..MAX_PX)) {
            throw HttpError(400, "Zone ou largeur invalide")
        }
        val top = mercY(north)
        val bottom = mercY(south)
        val height = (width * (top - bottom) / Math.toRadians(east - west)).roundToInt().coerceIn(1, MAX_PX)
        val spots = scenario.at(t)
        val img = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        if (spots.isNotEmpty()) for (y in 0 until height) {
            val lat = Math.toDegrees(atan(sinh(top - (y + 0.5) / height * (top - bottom))))
            for (x in 0 until width) {
                val mm = scenario.rain(spots, LatLon(lat, west + (x + 0.5) / width * (east - west)))
                if (mm >= DRY_MM_H) img.setRGB(x, y, LEGEND.first { mm < it.first }.second.toInt())
            }
        }
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    private fun parseInstant(s: String): Instant =
        try { Instant.parse(s) } catch (e: DateTimeParseException) { throw HttpError(400, "Départ invalide : $s") }

    companion object {
        const val SEARCH_DETOUR_PCT = 50.0
        val STRIP_MIN = listOf(-30, -15, 0, 15, 30, 45, 60, 90, 120)
        const val RADAR_STEP_S = 600L
        const val FORECAST_STEP_S = 900L
        const val MAX_PX = 2048
        const val DRY_MM_H = 0.1
    }
}

private fun <T> decode(ex: HttpExchange, serializer: KSerializer<T>): T = try {
    apiJson.decodeFromString(serializer, ex.requestBody.readBytes().decodeToString())
} catch (e: SerializationException) {
    throw HttpError(400, "Requête invalide : ${e.message}")
}

private fun params(ex: HttpExchange): Map<String, String> =
    ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
        val (k, v) = it.split('=', limit = 2)
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }

private fun handle(ex: HttpExchange, key: String, api: Api) {
    val started = System.nanoTime()
    val call = "${ex.requestMethod} ${ex.requestURI.path}"
    var type = "application/json; charset=utf-8"
    val (code, body) = try {
        if (ex.requestHeaders.getFirst("X-Api-Key") != key) throw HttpError(401, "Clé d'accès refusée")
        200 to when (call) {
            "GET /api/key" -> "{}".toByteArray()
            "POST /api/plan" -> apiJson.encodeToString(PlanResponse.serializer(), api.plan(decode(ex, PlanRequest.serializer()))).toByteArray()
            "POST /api/ride" -> apiJson.encodeToString(RideUpdateResponse.serializer(), api.ride(decode(ex, RideUpdateRequest.serializer()))).toByteArray()
            "GET /api/rain/frames" -> api.frames().toByteArray()
            "GET /api/rain/image" -> api.image(params(ex)).also { type = "image/png" }
            else -> throw HttpError(404, "Appel inconnu : $call")
        }
    } catch (e: Exception) {
        val code = when (e) {
            is HttpError -> e.code
            is RoutingException -> 400
            is RoutingUnavailableException -> 503
            else -> 500.also { e.printStackTrace() }
        }
        val message = if (e is RoutingException) "Itinéraire impossible : ${e.message}" else e.message ?: e.toString()
        code to apiJson.encodeToString(ErrorDto.serializer(), ErrorDto(message)).toByteArray()
    }
    ex.responseHeaders.add("Content-Type", type)
    ex.sendResponseHeaders(code, body.size.toLong())
    ex.responseBody.use { it.write(body) }
    println("$call -> $code (${(System.nanoTime() - started) / 1_000_000} ms)")
}

object Backend {
    const val DEV_KEY = "dev-key"

    /** Serves on 127.0.0.1:[port]; the scenario's minutes count from now. [shelters] as shelters.tsv. */
    fun start(
        port: Int,
        key: String,
        scenario: File,
        shelters: File = File("stubs/shelters.tsv"),
        router: Router = GraphHopperClient("http://127.0.0.1:8989"),
        clock: () -> Instant = Instant::now,
    ): HttpServer {
        val index = ShelterIndex.readTsv(
            shelters.readLines().filterNot { it.startsWith("#") }.joinToString("\n").byteInputStream())
        val api = Api(Scenario.read(scenario, clock()), index, router, clock)
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/api/") { handle(it, key, api) }
        server.executor = Executors.newFixedThreadPool(4) { Thread(it).apply { isDaemon = true } }
        server.start()
        return server
    }

    /** Arguments: port (8080), key ([DEV_KEY]), scenario file (stubs/scenario.tsv); run from the repo root. */
    @JvmStatic
    fun main(args: Array<String>) {
        val port = args.getOrNull(0)?.toInt() ?: 8080
        val scenario = File(args.getOrNull(2) ?: "stubs/scenario.tsv")
        start(port, args.getOrNull(1) ?: DEV_KEY, scenario)
        println("Backend stand-in on http://127.0.0.1:$port (scenario $scenario)")
    }
}
