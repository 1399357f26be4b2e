package fr.jalbenor.core.planner

import fr.jalbenor.core.geo.BoundingBox
import fr.jalbenor.core.geo.Geo
import fr.jalbenor.core.geo.LatLon
import fr.jalbenor.core.routing.AvoidArea
import fr.jalbenor.core.routing.RoadSettings
import fr.jalbenor.core.routing.Route
import fr.jalbenor.core.routing.Router
import fr.jalbenor.core.routing.RoutingException
import fr.jalbenor.core.routing.RoutingUnavailableException
import fr.jalbenor.core.weather.GridWeatherField
import fr.jalbenor.core.weather.WeatherException
import fr.jalbenor.core.weather.WeatherField
import fr.jalbenor.core.weather.WeatherProvider
import java.time.Instant
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min

/**
 * Planificateur d'itinéraire anti-pluie.
 *
 * @property settings seuils, marges et budgets du planificateur.
 */
class RainPlanner(
    private val router: Router,
    private val weather: WeatherProvider,
    val settings: PlannerSettings = PlannerSettings(),
    /** Injectables ; par défaut : horloge système. */
    private val nanoTime: () -> Long = { System.nanoTime() },
    private val clock: () -> Instant = { Instant.now() },
) {

    /** Résultat accompagné du champ météo lu. */
    fun planWithWeather(
        from: LatLon,
        to: LatLon,
        departure: Instant,
        road: RoadSettings = RoadSettings(),
        stormsOnly: Boolean = false,
    ): PlannedTrip = planInternal(from, to, departure, road, stormsOnly)

    fun plan(
        from: LatLon,
        to: LatLon,
        departure: Instant,
        road: RoadSettings = RoadSettings(),
        stormsOnly: Boolean = false,
    ): PlanResult = planInternal(from, to, departure, road, stormsOnly).result

    private fun planInternal(
        from: LatLon,
        to: LatLon,
        departure: Instant,
        road: RoadSettings,
        stormsOnly: Boolean,
    ): PlannedTrip {
        // deadlineS is in seconds and nanoTime in nanoseconds. nanoTime is monotonic, so
        // wall-clock jumps do not move the deadline.
        val deadlineNs = nanoTime() + settings.deadlineS * 1_000_000_000L
        fun timeLeft(): Boolean = nanoTime() < deadlineNs

        val base = router.route(from, to, road = road)
        // budget limits the route chosen as best. searchBudget is wider and sets the time window
        // and the safest choice.
        val budget = base.durationS * (1 + settings.maxDetourPct / 100.0)
        val searchBudget = base.durationS * (1 + settings.searchMaxDetourPct / 100.0)

        // Emprise météo : itinéraire de base et extrémités, élargis de la marge de recherche.
        val bbox = BoundingBox.of(base.points.map { it.pos } + listOf(from, to))
            .expandedByMeters(settings.searchMarginM)
        // Fenêtre temporelle : du départ le plus avancé (moins la marge) à l'arrivée la plus
        // tardive (budget de recherche, marge et décalages de départ).
        val leadShiftS = ((settings.departureShiftsMin + settings.departureStripShiftsMin).maxOrNull() ?: 0)
            .coerceAtLeast(0) * 60L
        // This value is never positive: it is the earliest strip shift as a negative offset.
        // Subtracting it moves fetchFrom earlier. With timeMarginS = 1800 and a strip starting at
        // −30 min, fetchFrom = departure − 3600 s.
        val advanceShiftS = (settings.departureStripShiftsMin.minOrNull() ?: 0).coerceAtMost(0) * 60L
        val fetchFrom = departure.minusSeconds(settings.timeMarginS - advanceShiftS)
        // The end of the window covers the slowest allowed route plus the margin and the latest
        // shift. A later departure replayed on the field must still find data.
        val fetchTo = departure.plusSeconds(searchBudget.toLong() + settings.timeMarginS + leadShiftS)
        // Points prioritaires échantillonnés sur l'itinéraire de base ; les points des
        // itinéraires d'évitement s'y ajouteront.
        val prioritized = base.resample(settings.corridorStepM).map { it.pos }.toMutableList()

        // Première lecture météo dans le délai imparti ; en cas d'échec, seul l'itinéraire
        // direct est renvoyé, sans météo.
        var field: WeatherField = try {
            if (!timeLeft()) throw WeatherException("délai du plan dépassé avant la première demande météo")
            weather.fetch(
                bbox, fetchFrom, fetchTo, spacingM = settings.gridSpacingM,
                corridor = prioritized.toList(),
            )
        } catch (_: WeatherException) {
            // Données absentes (≠ « temps sec ») : l'exposition est marquée comme manquante.
            val unknownExposure = Exposure(0.0, 0.0, 0.0, emptyList(), true)
            val direct = Candidate("direct", base, unknownExposure)
            val result = PlanResult(
                departure = departure,
                reference = direct,
                best = direct,
                optimal = direct,
                candidates = listOf(direct),
                maxDurationS = budget,
                departureOptions = emptyList(),
                avoidAreas = emptyList(),
                confidence = ConfidenceLevel.LOW,
                weatherAvailable = false,
            )
            // Only the direct route is returned, with no departures and no avoided areas. Its
            // exposure is all zeros, and weatherMissing marks that this means no data, not dry.
            return PlannedTrip(result, field = null)
        }
        var weatherFailed = false
        // Chaque candidat est évalué sur un champ alimenté par les points prioritaires de
        // TOUS les itinéraires déjà testés.
        // Si la requête échoue, le dernier champ reçu continue de servir et aucune
        // nouvelle requête n'est tentée.
        fun evaluate(label: String, route: Route): Candidate {
            // Points are added even when no new fetch follows, so the priority list grows with
            // every route tried.
            prioritized += route.resample(settings.corridorStepM).map { it.pos }
            if (!weatherFailed && timeLeft()) {
                try {
                    field = weather.fetch(
                        bbox, fetchFrom, fetchTo,
                        spacingM = settings.gridSpacingM,
                        corridor = prioritized.toList(),
                    )
                    return Candidate(label, route, exposure(route, departure, field))
                } catch (_: WeatherException) {
                    weatherFailed = true
                    // Best-effort : exposition au dernier champ récupéré (drapeau inconnu
                    // propagé s'il ne couvre pas encore la zone).
                    val bestEffort = exposure(route, departure, field)
                    // A failed fetch only marks the candidate as missing weather where the last
                    // field left part of the route uncovered. Full coverage keeps it rankable.
                    val flagged =
                        if (bestEffort.unknownKm > 0.0) bestEffort.copy(weatherMissing = true)
                        else bestEffort
                    return Candidate(label, route, flagged)
                }
            }
            // Plus le temps de relire la météo : analyse au dernier champ récupéré
            // et drapeau de données incomplètes si besoin.
            weatherFailed = true
            // Once time has run out, this stops any later candidate from trying a fetch.
            val indicative = exposure(route, departure, field)
            val flagged =
                if (indicative.unknownKm > 0.0) indicative.copy(weatherMissing = true)
                else indicative
            return Candidate(label, route, flagged)
        }
        val directExposure = exposure(base, departure, field)
        val direct = Candidate("direct", base, directExposure)
        val candidates = mutableListOf(direct)
        var wetCells: Map<LatLon, Severity> = emptyMap()
        var usedAreas: List<Pair<AvoidArea, Severity>> = emptyList()
        // Évitement itératif seulement si l'itinéraire direct n'est pas sec.
        if (!direct.exposure.isDry) {
            // Itération d'évitement : les cellules mouillées rencontrées par chaque nouvel
            // itinéraire s'ajoutent aux zones à éviter.
            val wet = LinkedHashMap<LatLon, Severity>()
            var current = direct
            for (i in 1..settings.iterations) {
                mergeWorst(wet, wetCellsAlong(current.route, departure, field, stormsOnly))
                wetCells = wet.toMap()
                // The areas come from the union of wet cells from all iterations, so each new
                // route avoids everything seen so far.
                val areas = toAreas(wetCells, field)
                // Le routeur ne sait plus éviter toutes les zones : on conserve
                // les zones de l'itération précédente.
                val route = routeAvoiding(from, to, road, deadlineNs, areas.map { it.first })
                    ?: break
                usedAreas = areas
                val candidate = evaluate("évitement $i", route)
                // evaluate runs before the duplicate check. A duplicate route still triggers a
                // fetch and extends the priority points, but it is not added twice.
                if (candidates.none { sameGeometry(it.route, route) }) candidates.add(candidate)
                // Convergence : sec trouvé, itinéraire identique, ou itérations épuisées.
                if (candidate.exposure.isDry || sameGeometry(route, current.route) || i == settings.iterations) break
                current = candidate
            }

            // Plan B : éviter uniquement les orages (plus grandes zones) — ignoré si dans TOUTES les cellules il y a de l'orage
            val storm = wetCells.filterValues { it == Severity.STORM }
            // Plan B needs at least one storm cell and at least one non-storm cell. If every cell
            // is a storm, this route would be the same as the full avoidance.
            if (!stormsOnly && storm.isNotEmpty() && storm.size < wetCells.size) {
                val areas = toAreas(storm, field)
                routeAvoiding(from, to, road, deadlineNs, areas.map { it.first })
                    ?.let { route ->
                        if (candidates.none { sameGeometry(it.route, route) }) {
                            candidates.add(evaluate("orages seulement", route))
                        }
                    }
            }
        }

        // If maxDetourPct is not negative, the budget is at least the base duration. The direct
        // candidate then stays viable, because exposure() never sets weatherMissing, and minWith
        // has something to pick.
        val best = chooseBest(candidates, budget, stormsOnly)
        // safest uses the wider search budget, so it can be a longer route than best.
        val safest = chooseBest(candidates, searchBudget, stormsOnly)

        // Décalages de départ : la géométrie retenue rejouée à d'autres horaires.
        // Itinéraire sec : aucun décalage proposé.
        val departures = if (best.exposure.isDry) emptyList()
        else settings.departureShiftsMin.map { delta ->
            val at = departure.plusSeconds(delta * 60L)
            DepartureOption(delta, at, exposure(best.route, at, field))
        }

        // Bande de départs : même budget de temps que pour le choix de route.
        val departureStrip = settings.departureStripShiftsMin.map { delta ->
            val at = departure.plusSeconds(delta * 60L)
            val eligible =
                candidates.filter { it.route.durationS <= budget && !it.exposure.weatherMissing }
            val scored = eligible.map { it to exposure(it.route, at, field) }
            // As in chooseBest, storm-free candidates win when there are any. Otherwise all
            // eligible ones compete.
            val pool = scored.filter { it.second.stormKm == 0.0 }.ifEmpty { scored }
            // Ties on score go to the shorter route. An empty eligible list would make minWith
            // throw.
            val (candidate, exposure) = pool.minWith(
                compareBy<Pair<Candidate, Exposure>> { it.second.score }
                    .thenBy { it.first.route.durationS },
            )
            DepartureStripEntry(delta, at, exposure, candidate.route.durationS)
        }

        // Confiance évaluée au premier point mouillé (ou à l'arrivée si sec).
        val target = best.exposure.wetPoints.minOfOrNull { it.second }
            ?: departure.plusSeconds(best.route.durationS.toLong())
        val confidence = Confidence.of(
            field.issuedAtFor(target) ?: clock(),
            target,
            best.exposure.stormKm > 0.0,
        ).let { Confidence.withUnknown(it, best.exposure.unknownKm) }

        val result = PlanResult(
            departure = departure,
            reference = direct,
            best = best,
            optimal = safest,
            candidates = candidates,
            maxDurationS = budget,
            departureOptions = departures,
            avoidAreas = usedAreas,
            confidence = confidence,
            departureStrip = departureStrip,
        )
        return PlannedTrip(result, field)
    }

    /**
     * Routage d'évitement avec deadline : si le budget temps est épuisé (ou si le
     * routeur ne sait plus rien éviter), on renvoie null et le plan fonctionne
     * avec les candidats déjà calculés — dégradation contrôlée, aucune exception.
     */
    private fun routeAvoiding(
        from: LatLon,
        to: LatLon,
        road: RoadSettings,
        deadlineNs: Long,
        areas: List<AvoidArea>,
    ): Route? {
        // The deadline is checked before each router call. A slow earlier step therefore skips
        // routing entirely instead of starting a call that cannot fit.
        if (nanoTime() >= deadlineNs) return null
        return try {
            router.route(from, to, avoid = areas, road = road)
        } catch (_: RoutingException) {
            null
        } catch (_: RoutingUnavailableException) {
            null
        }
    }

    /** Meilleur candidat dans le budget : sans orage d'abord, puis le moins exposé. */
    private fun chooseBest(
        candidates: List<Candidate>,
        budgetS: Double,
        stormsOnly: Boolean,
    ): Candidate {
        // Candidats hors budget ou sans prévision exclus du classement :
        // une zone inconnue ne doit jamais ressembler à un itinéraire sec.
        val viable = candidates.filter { it.route.durationS <= budgetS && !it.exposure.weatherMissing }
        // Itinéraires sans orage prioritaires s'il y en a.
        val stormFree = viable.filter { it.exposure.stormKm == 0.0 }.ifEmpty { viable }

        return stormFree.minWith(
            if (stormsOnly) {
                compareBy<Candidate> { it.exposure.score }
                    .thenBy { it.exposure.stormKm }
            } else {
                compareBy<Candidate> { it.exposure.score }
                    .thenBy { it.route.durationS }
            },
        )
    }

    /** Sévérité MAX le long d'une cellule spatio-temporelle : point + ±marge + échantillons. */
    fun severity(
        field: WeatherField,
        p: LatLon,
        t: Instant,
        marginS: Long = settings.timeMarginS,
        stepS: Long = DEFAULT_SAMPLE_STEP_S,
    ): Severity? {
        // Ceiling division, so the offsets always reach the full margin. With marginS = 1800 and
        // stepS = 900, steps = 2 and the samples fall at −1800, −900, 0, +900, +1800 s. With
        // marginS = 1000, steps = 2 again, and the outer offsets are clamped to ±1000 s. A margin
        // of 0 gives a single sample at t. stepS must be positive.
        val steps = (marginS + stepS - 1) / stepS
        var worst: Severity? = null
        for (k in -steps..steps) {
            val ts = t.plusSeconds((k * stepS).coerceIn(-marginS, marginS))
            val sv = field.sample(p, ts)?.let {
                when {
                    // Thunder counts as a storm whatever the rain rate. The storm test comes
                    // before the rain test, so heavy rain never ends up as RAIN.
                    it.thunder || it.rainMmPerHour >= settings.stormThresholdMmH -> Severity.STORM
                    it.rainMmPerHour >= settings.rainThresholdMmH -> Severity.RAIN
                    else -> Severity.DRY
                }
            } ?: continue
            // Severities are compared in declaration order, so the worst sample wins. Times with
            // no data are skipped, and null is returned only when every sample was missing.
            if (worst == null || sv > worst) worst = sv
        }
        return worst
    }

    /** Pic d'intensité (mm/h) le long d'une cellule spatio-temporelle (même échantillonnage que [severity]). */
    fun peakRain(
        field: WeatherField,
        p: LatLon,
        t: Instant,
        marginS: Long = settings.timeMarginS,
        stepS: Long = DEFAULT_SAMPLE_STEP_S,
    ): Double? {
        val steps = (marginS + stepS - 1) / stepS
        var peak: Double? = null
        for (k in -steps..steps) {
            val ts = t.plusSeconds((k * stepS).coerceIn(-marginS, marginS))
            val mm = field.sample(p, ts)?.rainMmPerHour ?: continue
            if (peak == null || mm > peak) peak = mm
        }
        return peak
    }

    /**
     * Exposition d'un itinéraire jouée de `departure` à l'arrivée estimée.
     * Chaque point est évalué avec une marge temporelle de ±marginS.
     */
    fun exposure(
        route: Route,
        departure: Instant,
        field: WeatherField,
        marginS: Long = settings.timeMarginS,
        stepS: Long = DEFAULT_SAMPLE_STEP_S,
    ): Exposure {
        val step = settings.sampleStepM
        var rainM = 0.0
        var stormM = 0.0
        var unknownM = 0.0
        val wet = mutableListOf<Triple<LatLon, Instant, Severity>>()
        for (pt in route.resample(step)) {
            val at = departure.plusSeconds(pt.timeFromStartS.toLong())
            when (severity(field, pt.pos, at, marginS, stepS)) {
                // Missing data counts as its own distance, neither dry nor wet.
                null -> unknownM += step // données absentes : ni garanti sec ni confirmé pluie
                Severity.RAIN -> { rainM += step; wet += Triple(pt.pos, at, Severity.RAIN) }
                Severity.STORM -> { stormM += step; wet += Triple(pt.pos, at, Severity.STORM) }
                else -> {}
            }
        }
        // Metres become kilometres. Each sample counts for a full sampleStepM, so totals are
        // multiples of the step.
        return Exposure(rainM / 1000, stormM / 1000, unknownM / 1000, wet)
    }

    /**
     * Cellules de la grille mouillées à l'instant où l'itinéraire passe au plus près
     * (pluie et orage, ou orage seul si [stormsOnly]).
     */
    private fun wetCellsAlong(
        route: Route,
        departure: Instant,
        field: WeatherField,
        stormsOnly: Boolean,
    ): Map<LatLon, Severity> {
        // Avoidance needs grid cells. Any other field gives no wet cells, and the loop ends with
        // no detour.
        val grid = field as? GridWeatherField ?: return emptyMap()
        val coarse = route.resample(2000.0)
        // Average speed in m/s. It converts the gap from the route to a cell centre into extra
        // time.
        val speed = route.distanceM / route.durationS
        val wet = LinkedHashMap<LatLon, Severity>()
        for (center in grid.cellCenters) {
            // Instant estimé du passage : point le plus proche de l'itinéraire, plus le
            // trajet jusqu'au centre de la cellule à vitesse moyenne.
            val nearest = route.nearest(center, coarse)
            // This assumes the rider moves from the nearest coarse point straight to the cell
            // centre at average speed.
            val walkS = Geo.distanceM(nearest.pos, center) / speed
            val at = departure.plusSeconds((nearest.timeFromStartS + walkS).toLong())
            val sv = severity(field, center, at) ?: continue
            if (sv == Severity.STORM || (sv == Severity.RAIN && !stormsOnly)) wet[center] = sv
        }
        return wet
    }

    /** Cellules mouillées → zones à éviter (cellule + tampon, tampon élargi pour l'orage). */
    private fun toAreas(
        cells: Map<LatLon, Severity>,
        field: WeatherField,
    ): List<Pair<AvoidArea, Severity>> {
        // Like wetCellsAlong, any other field gives no areas, and the loop ends with no detour.
        val grid = field as? GridWeatherField ?: return emptyList()
        val (latHalf, lonHalf) = grid.cellHalfSizeDeg
        return cells.map { (center, sv) ->
            val (dLat, dLon) = if (sv == Severity.STORM) {
                // The buffer is converted to degrees on a sphere: with 5000 m, about 0.045° of
                // latitude.
                val stormLat = latHalf + settings.stormBufferM / METERS_PER_DEG_SPHERE
                // The cosine is taken at the box edge farthest from the equator, where degrees of
                // longitude are shortest, so the buffer is never too small. Capping at 89° keeps
                // the cosine away from zero.
                val cosLat = cos(Math.toRadians(min(89.0, abs(center.lat) + stormLat)))
                Pair(
                    stormLat,
                    lonHalf + settings.stormBufferM / (METERS_PER_DEG_SPHERE * cosLat),
                )
            } else {
                Pair(latHalf, lonHalf)
            }
            // The first corner is repeated to close the ring.
            val ring = listOf(
                LatLon(center.lat - dLat, center.lon - dLon),
                LatLon(center.lat - dLat, center.lon + dLon),
                LatLon(center.lat + dLat, center.lon + dLon),
                LatLon(center.lat + dLat, center.lon - dLon),
                LatLon(center.lat - dLat, center.lon - dLon), // fermeture du polygone
            )
            val priority = if (sv == Severity.STORM) settings.stormPriority else settings.rainPriority
            AvoidArea(ring, priority) to sv
        }
    }

    /** Bonnes approximations du même itinéraire (sans passer par une géométrie exacte) */
    private fun sameGeometry(a: Route, b: Route): Boolean {
        // The cheap duration test comes first. Equal point lists then short-circuit before the
        // distance test and resampling.
        if (abs(a.durationS - b.durationS) >= 30.0) return false
        val ap = a.points.map { it.pos }
        val bp = b.points.map { it.pos }
        if (ap == bp) return true // Géométrie identique réelle
        if (abs(a.distanceM - b.distanceM) >= 100.0) return false
        // Les distances sont peu différentes. On compare des points tous les 200 mètres, à 50 mètres près
        val ac = a.resample(200.0).map { it.pos }
        val bc = b.resample(200.0).map { it.pos }
        // The test runs in both directions, so one route being a detour of the other is not taken
        // as the same route. Every 200 m sample must have a partner within 50 m.
        if (ac.any { p -> bc.none { Geo.distanceM(p, it) <= 50.0 } }) return false
        if (bc.any { p -> ac.none { Geo.distanceM(p, it) <= 50.0 } }) return false
        return true
    }

    /** Fusionne en gardant la sévérité la plus forte par cellule. */
    private fun mergeWorst(
        target: MutableMap<LatLon, Severity>,
        other: Map<LatLon, Severity>,
    ) {
        // The existing severity is kept unless the new one is worse, so a STORM cell never drops
        // back to RAIN.
        for ((k, v) in other) target.merge(k, v) { a, b -> maxOf(a, b) }
    }

    companion object {
        /** Mètres par degré d'arc sur une sphère terrestre. */
        private const val METERS_PER_DEG_SPHERE = 111194.92664455873

        /** 15 minutes entre 2 échantillons */
        const val DEFAULT_SAMPLE_STEP_S = 900L
    }
}
