/*
 * Sends a route request between two points to a GraphHopper server and turns its JSON answer into
 * a Route. route builds the request body and posts it to /route. customModel turns the road
 * preferences (through RoadModel) and the avoid areas into priority clauses plus a GeoJSON area
 * collection. HTTP and I/O failures become routing exceptions. Otherwise the first path's
 * coordinates and per-segment times go to Route.fromGeometry. Nothing is kept between calls apart
 * from the configured HTTP client and JSON parser.
 */
package fr.jalbenor.core.routing

import fr.jalbenor.core.geo.LatLon
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Client GraphHopper auto-hébergé. L'URL est configurable (ex. http://localhost:8989 en dev).
 * Les zones de pluie sont envoyées en custom_model.areas (format GeoJSON).
 */
class GraphHopperClient(
    private val baseUrl: String = "http://localhost:8989",
    private val profile: String = "moto",
    private val http: OkHttpClient = OkHttpClient.Builder()
        .readTimeout(60, TimeUnit.SECONDS)
        .build(),
) : Router {

    private val json = Json { ignoreUnknownKeys = true }

    override fun route(from: LatLon, to: LatLon, avoid: List<AvoidArea>, road: RoadSettings): Route {
        val body = buildJsonObject {
            put("profile", profile)
            putJsonArray("points") {
                // Points are sent in GeoJSON order, longitude first, which is also the order in
                // which the answer's coordinates are read below.
                add(buildJsonArray { add(from.lon); add(from.lat) })
                add(buildJsonArray { add(to.lon); add(to.lat) })
            }
            // Asks for plain coordinate arrays rather than an encoded polyline, because the
            // parsing below reads each point as a [lon, lat] array.
            put("points_encoded", false)
            put("instructions", false)
            // Seul le détail "time" est demandé : il sert à découper la durée par segment.
            putJsonArray("details") { add(JsonPrimitive("time")) }
            put("custom_model", customModel(avoid, road))
        }

        val request = Request.Builder()
            .url("$baseUrl/route")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()

        val raw = try {
            http.newCall(request).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // A 4xx status gives a RoutingException with the whole body. Any other non-success
                // status gives a RoutingUnavailableException with the body cut to 200 characters,
                // as does an IOException during the call.
                if (resp.code in 400..499) throw RoutingException("GraphHopper ${resp.code} : $text")
                if (!resp.isSuccessful) throw RoutingUnavailableException("GraphHopper ${resp.code} : ${text.take(200)}")
                text
            }
        } catch (e: IOException) {
            throw RoutingUnavailableException("GraphHopper injoignable : ${e.message}", e)
        }

        // Only the first path is read. A missing key fails on !! with a NullPointerException, and
        // an empty paths array fails with an index error.
        val path = json.parseToJsonElement(raw).jsonObject["paths"]!!.jsonArray[0].jsonObject
        val points = path["points"]!!.jsonObject["coordinates"]!!.jsonArray.map {
            val xy = it.jsonArray
            LatLon(lat = xy[1].jsonPrimitive.double, lon = xy[0].jsonPrimitive.double)
        }
        // Each time detail is [startIndex, endIndex, milliseconds], with indices into the points
        // list. For example, [0, 12, 45000] means the steps from point 0 to point 12 take 45 s.
        val segs = path["details"]!!.jsonObject["time"]!!.jsonArray.map {
            val t = it.jsonArray
            // Triple(start,end,durationMs)
            Triple(t[0].jsonPrimitive.int, t[1].jsonPrimitive.int, t[2].jsonPrimitive.long)
        }
        return Route.fromGeometry(points, segs)
    }

    private fun customModel(avoid: List<AvoidArea>, road: RoadSettings): JsonObject = buildJsonObject {
        // Road preference clauses come first, then one clause for each distinct avoid priority.
        putJsonArray("priority") {
            // Préférences de routes (autoroutes / péages / virages).
            RoadModel.priorityStatements(road).forEach { (expr, factor) ->
                add(buildJsonObject { put("if", expr); put("multiply_by", factor.toString()) })
            }
            // Zones de pluie : une clause par groupe de priorité, appliquée aux arêtes qui
            // traversent les zones du groupe.
            avoid.groupBy { it.priority }.entries.sortedBy { it.key }.forEachIndexed { index, (priority, _) ->
                val areaId = "in_avoid_$index"
                // Groups are sorted by priority, so index i here names the same group as feature
                // avoid_i below, which GraphHopper refers to as in_avoid_i. For example,
                // priorities 0.5, 0.0, 0.5 give in_avoid_0 ×0.0 for one area and in_avoid_1 ×0.5
                // for the other two.
                add(buildJsonObject {
                    put("if", areaId)
                    put("multiply_by", priority.toString())
                })
            }
        }
        // `areas` n'est déclaré que s'il y a des zones.
        if (avoid.isNotEmpty()) putJsonObject("areas") {
            put("type", "FeatureCollection")
            putJsonArray("features") {
                // Uses the same grouping and order as the priority clauses so the indices line up,
                // and all areas of one group share a single feature.
                avoid.groupBy { it.priority }.entries.sortedBy { it.key }.forEachIndexed { index, (_, areas) ->
                    add(buildJsonObject {
                        put("type", "Feature")
                        put("id", "avoid_$index")
                        putJsonObject("properties") {}
                        putJsonObject("geometry") {
                            put("type", "MultiPolygon")
                            put("coordinates", JsonArray(areas.map {
                                // Each ring becomes a polygon with only an outer boundary, [[[lon,
                                // lat], ...]], inside the group's MultiPolygon, and its points are
                                // sent in the order given.
                                JsonArray(listOf(JsonArray(it.ring.map { p -> JsonArray(listOf(JsonPrimitive(p.lon), JsonPrimitive(p.lat))) })))
                            }))
                        }
                    })
                }
            }
        }
    }
}
