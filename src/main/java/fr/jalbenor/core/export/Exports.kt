/*
 * Turns a planned route into three outputs: a Google Maps directions link, a GPX document and a
 * self-contained Leaflet HTML page. The link and the GPX route both take their intermediate stops
 * from viaPoints, which spaces them evenly along the route distance. The HTML map is built from a
 * PlanResult, combining the reference route, the chosen route, the avoided areas and the wet
 * points into JavaScript literals. Every number goes through the Locale.ROOT formatters at the
 * bottom, so the output does not depend on the device language.
 */
package fr.jalbenor.core.export

import fr.jalbenor.core.geo.LatLon
import fr.jalbenor.core.planner.PlanResult
import fr.jalbenor.core.planner.Severity
import fr.jalbenor.core.routing.Route
import java.util.Locale
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Exports de l'itinéraire retenu.
 *
 * - [googleMapsUrl] : URL universelle `google.com/maps/dir/` avec origine, destination
 *   et points de passage.
 * - [gpx] : fichier de tracé (waypoints + trackpoints).
 * - [htmlMap] : carte autonome (Leaflet + OSM) à ouvrir dans un navigateur,
 *   avec les points mouillés colorés selon la gravité de pluie/orage.
 */
object Exports {

    /** Waypoints intermédiaires de l'itinéraire retenu. */
    fun viaPoints(route: Route, count: Int): List<LatLon> {
        // With count+1 equal intervals, 90 km and count 8 give a 10 km step; drop(1)/dropLast(1)
        // remove the first and last samples, and take(count) caps the result at count points.
        val step = route.distanceM / (count + 1)
        return route.resample(step).drop(1).dropLast(1).take(count).map { it.pos }
    }

    /**
     * URL Google Maps tracée avec les points de passage `waypoints`.
     *
     * @throws IllegalArgumentException si `waypoints` n'est pas compris entre 0 et 9.
     */
    fun googleMapsUrl(route: Route, waypoints: Int = 8): String {
        // Checked before any URL is built, so a value out of range fails without producing a
        // partial link.
        require(waypoints in 0..9) { "Google Maps accepte au plus 9 points de passage" }
        val b = "https://www.google.com/maps/dir/".toHttpUrl().newBuilder()
            .addQueryParameter("api", "1")
            .addQueryParameter("origin", route.points.first().pos.toString())
            .addQueryParameter("destination", route.points.last().pos.toString())
            .addQueryParameter("travelmode", "driving")
        // With 0, the waypoints parameter is left out entirely instead of being sent empty.
        if (waypoints > 0) {
            // The stops are separated by "|", and each one is written with the same LatLon
            // toString as origin and destination.
            b.addQueryParameter("waypoints", viaPoints(route, waypoints).joinToString("|"))
        }
        return b.build().toString()
    }

    /** GPX : waypoints d'étapes + tracé échantillonné. */
    fun gpx(route: Route, name: String, routePoints: Int = 20): String {
        // The start and the end surround the sampled stops, so the default of 20 gives at most 22
        // rtept entries, named P0 onwards.
        val wpts = listOf(route.points.first().pos) +
            viaPoints(route, routePoints) +
            route.points.last().pos
        val sb = StringBuilder()
        sb.appendLine("""<?xml version="1.0" encoding="UTF-8"?>""")
        sb.appendLine("""<gpx version="1.1" creator="Moto-Pluie" xmlns="http://www.topografix.com/GPX/1/1">""")
        // The name is escaped before going into element text; the same escaped name is reused for
        // the metadata, rte and trk.
        sb.appendLine("  <metadata><name>${xml(name)}</name></metadata>")
        sb.appendLine("  <rte><name>${xml(name)}</name>")
        wpts.forEachIndexed { i, p -> sb.appendLine("""    <rtept ${latLon(p)}><name>P$i</name></rtept>""") }
        sb.appendLine("  </rte>")
        sb.appendLine("  <trk><name>${xml(name)}</name><trkseg>")
        // The track keeps every route point unsampled, unlike the rte above.
        route.points.forEach { sb.appendLine("""    <trkpt ${latLon(it.pos)}/>""") }
        sb.appendLine("  </trkseg></trk>")
        sb.appendLine("</gpx>")
        return sb.toString()
    }

    /** Carte Leaflet autonome : direct en gris, retenu en bleu, waypoints pluie colorés. */
    fun htmlMap(result: PlanResult): String {
        // Both helpers produce JavaScript array literals of [lat,lon] pairs that Leaflet accepts
        // directly.
        fun ring(r: List<LatLon>) = r.joinToString(",", "[", "]") { "[${fmt(it.lat)},${fmt(it.lon)}]" }
        fun line(r: Route) = r.points.joinToString(",", "[", "]") { "[${fmt(it.pos.lat)},${fmt(it.pos.lon)}]" }

        // Each area becomes {"ring":[...],"storm":bool}; only Severity.STORM sets storm to true,
        // and every other severity is drawn orange.
        val polys = result.avoidAreas.joinToString(",", "[", "]") { (a, sev) ->
            "{\"ring\":${ring(a.ring)},\"storm\":${sev == Severity.STORM}}"
        }
        // Each wet point becomes [lat, lon, isStorm, "t"]; the script reads these by index for
        // position, color and tooltip text.
        val wet = result.best.exposure.wetPoints.joinToString(",", "[", "]") { (p, t, sev) ->
            "[${fmt(p.lat)},${fmt(p.lon)},${sev == Severity.STORM},\"$t\"]"
        }
        val ref = result.reference
        val best = result.best

        return """<!doctype html>
<html lang="fr"><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1">
<title>Moto-Pluie</title>
<link rel="stylesheet" href="https://unpkg.com/leaflet@1.9.4/dist/leaflet.css">
<script src="https://unpkg.com/leaflet@1.9.4/dist/leaflet.js"></script>
<style>html,body,#map{height:100%;margin:0}#info{position:absolute;z-index:1000;top:10px;right:10px;background:#fff;padding:8px 12px;font:13px sans-serif;border-radius:6px;box-shadow:0 1px 4px #0004;max-width:320px}</style>
</head><body><div id="map"></div><div id="info">
<b>Direct</b> (gris) : ${km(ref.route.distanceM)} km, ${min(ref.route.durationS)} min — pluie ${f1(ref.exposure.rainKm)} km, orage ${f1(ref.exposure.stormKm)} km<br>
<b>Retenu</b> (bleu, ${best.label}) : ${km(best.route.distanceM)} km, ${min(best.route.durationS)} min — pluie ${f1(best.exposure.rainKm)} km, orage ${f1(best.exposure.stormKm)} km<br>
Zones évitées : orange = pluie, rouge = orage (à l'heure de passage estimée)
</div><script>
const map = L.map('map');
L.tileLayer('https://{s}.tile.openstreetmap.org/{z}/{x}/{y}.png',{attribution:'© OpenStreetMap'}).addTo(map);
for (const a of $polys) L.polygon(a.ring,{color:a.storm?'#d00':'#f90',weight:0,fillOpacity:0.25}).addTo(map);
L.polyline(${line(ref.route)},{color:'#777',weight:4,dashArray:'6 6'}).addTo(map);
const best = L.polyline(${line(best.route)},{color:'#1565c0',weight:5}).addTo(map);
for (const w of $wet) L.circleMarker([w[0],w[1]],{radius:4,color:w[2]?'#d00':'#f90'}).bindTooltip(w[3]).addTo(map);
map.fitBounds(best.getBounds().pad(0.2));
</script></body></html>
"""
    }

    private fun latLon(p: LatLon) = """lat="${fmt(p.lat)}" lon="${fmt(p.lon)}""""
    /**
     * Five decimals with a dot separator, so 48.8566 becomes "48.85660" in both the GPX attributes
     * and the JavaScript.
     */
    private fun fmt(v: Double) = "%.5f".format(Locale.ROOT, v)
    private fun f1(v: Double) = "%.1f".format(Locale.ROOT, v)
    private fun km(m: Double) = "%.0f".format(Locale.ROOT, m / 1000.0)
    /**
     * Rounds to the nearest whole minute, so 1830 s gives "31"; km does the same with 12345 m
     * giving "12".
     */
    private fun min(s: Double) = "%.0f".format(Locale.ROOT, s / 60.0)
    private fun xml(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
}
