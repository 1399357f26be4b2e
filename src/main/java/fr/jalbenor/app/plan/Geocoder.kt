/*
 * Looks up a place name on a geocoding web service and turns the GeoJSON answer into Place values,
 * asking for up to five autocomplete matches. search trims the query, runs the blocking HTTP call
 * on the IO dispatcher, then maps each feature and drops any without a text label or two numeric
 * coordinates. Any failure other than cancellation gives an empty list, the same as no match.
 */
package fr.jalbenor.app.plan

import fr.jalbenor.core.geo.LatLon
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

class Geocoder(
    private val client: OkHttpClient,
    private val baseUrl: String = "https://data.geopf.fr/geocodage/",
) {
    suspend fun search(query: String): List<Place> {
        val q = query.trim()
        // Queries shorter than 3 characters are not sent.
        if (q.length < 3) return emptyList()
        // The call uses the blocking execute, so it runs on the IO dispatcher and not on the
        // caller's thread.
        return withContext(Dispatchers.IO) {
            try {
                // A malformed baseUrl throws here, and the generic catch below turns that into an
                // empty list.
                val url = baseUrl.toHttpUrl().newBuilder()
                    .addPathSegment("search")
                    .addQueryParameter("q", q)
                    .addQueryParameter("limit", "5")
                    .addQueryParameter("autocomplete", "1")
                    .build()
                client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (!response.isSuccessful) return@use emptyList()
                    val body = response.body ?: return@use emptyList()
                    val root = Json.parseToJsonElement(body.string()) as? JsonObject
                        ?: return@use emptyList()
                    val features = root["features"] as? JsonArray ?: return@use emptyList()
                    features.mapNotNull { f ->
                        val feature = f as? JsonObject ?: return@mapNotNull null
                        val props = feature["properties"] as? JsonObject
                        val label = (props?.get("label") as? JsonPrimitive)?.content
                            ?: return@mapNotNull null
                        // GeoJSON coordinates are stored lon, lat.
                        val coords = (feature["geometry"] as? JsonObject)
                            ?.get("coordinates") as? JsonArray ?: return@mapNotNull null
                        // Index 0 is longitude and index 1 is latitude, so [2.35, 48.85] becomes
                        // LatLon(48.85, 2.35); a non-primitive element makes jsonPrimitive throw,
                        // and the catch then empties the whole result.
                        val lon = coords.getOrNull(0)?.jsonPrimitive?.doubleOrNull
                            ?: return@mapNotNull null
                        val lat = coords.getOrNull(1)?.jsonPrimitive?.doubleOrNull
                            ?: return@mapNotNull null
                        Place(label, LatLon(lat, lon))
                    }
                }
            } catch (e: CancellationException) {
                // Rethrowing keeps coroutine cancellation working instead of turning it into an
                // empty result.
                throw e
            } catch (e: Exception) {
                emptyList()
            }
        }
    }
}
