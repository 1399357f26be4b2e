package fr.jalbenor.app.net

import android.graphics.BitmapFactory
import fr.jalbenor.app.settings.AccessConfig
import fr.jalbenor.core.api.PlanRequest
import fr.jalbenor.core.api.PlanResponse
import fr.jalbenor.core.api.RideUpdateRequest
import fr.jalbenor.core.api.RideUpdateResponse
import fr.jalbenor.core.api.apiJson
import java.io.IOException
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody

/**
 * Client du serveur de l'app ([access] : son adresse et la clé, envoyée dans l'en-tête X-Api-Key),
 * appelé `MotoApi { config }`.
 * Une clé refusée (401/403) ou absente donne [ApiResult.KeyRefused], pas de connexion
 * [ApiResult.Offline], toute autre panne [ApiResult.Failed].
 */
class MotoApi(
    private val http: OkHttpClient = HTTP,
    private val access: () -> AccessConfig?,
) : RainSource {

    /** La clé est-elle acceptée par le serveur ? */
    suspend fun checkKey(): ApiResult<Unit> = call("api/key") { }

    suspend fun plan(request: PlanRequest): ApiResult<PlanResponse> =
        call("api/plan", body = apiJson.encodeToString(PlanRequest.serializer(), request)) {
            apiJson.decodeFromString(PlanResponse.serializer(), it.string())
        }

    suspend fun rideUpdate(request: RideUpdateRequest): ApiResult<RideUpdateResponse> =
        call("api/ride", body = apiJson.encodeToString(RideUpdateRequest.serializer(), request)) {
            apiJson.decodeFromString(RideUpdateResponse.serializer(), it.string())
        }

    override suspend fun frames(): ApiResult<RainFrames> = call("api/rain/frames") { body ->
        val o = apiJson.parseToJsonElement(body.string()).jsonObject
        RainFrames(
            o.getValue("source").jsonPrimitive.content,
            o.getValue("frames").jsonArray.map { f ->
                val frame = f.jsonObject
                RainFrame(
                    frame.getValue("id").jsonPrimitive.content,
                    Instant.parse(frame.getValue("time").jsonPrimitive.content),
                    frame.getValue("radar").jsonPrimitive.boolean,
                )
            },
        )
    }

    override suspend fun image(frameId: String, box: RainBoxRequest, widthPx: Int): ApiResult<RainImage> {
        val query = mapOf(
            "frame" to frameId, "south" to "${box.south}", "west" to "${box.west}",
            "north" to "${box.north}", "east" to "${box.east}", "width" to "$widthPx",
        )
        return call("api/rain/image", query) { body ->
            // Une image illisible est un échec du serveur, pas de la connexion.
            val bitmap = BitmapFactory.decodeStream(body.byteStream()) ?: error("image illisible")
            RainImage(box, bitmap)
        }
    }

    /** GET, ou POST du JSON [body], sur [path] du serveur ; [read] lit une réponse 2xx. */
    private suspend fun <T> call(
        path: String,
        query: Map<String, String> = emptyMap(),
        body: String? = null,
        read: (ResponseBody) -> T,
    ): ApiResult<T> = withContext(Dispatchers.IO) {
        val config = access() ?: return@withContext ApiResult.KeyRefused
        val url = config.serverUrl.toHttpUrlOrNull()?.newBuilder()?.addPathSegments(path)
            ?.apply { query.forEach { (k, v) -> addQueryParameter(k, v) } }?.build()
            ?: return@withContext ApiResult.Failed("adresse du serveur invalide")
        val request = Request.Builder().url(url).header("X-Api-Key", config.apiKey)
            .apply { if (body != null) post(body.toRequestBody(JSON)) }
            .build()
        try {
            http.newCall(request).execute().use { response ->
                when {
                    response.code == 401 || response.code == 403 -> ApiResult.KeyRefused
                    !response.isSuccessful -> ApiResult.Failed("HTTP ${response.code}")
                    else -> ApiResult.Ok(read(response.body!!))
                }
            }
        } catch (e: IOException) {
            ApiResult.Offline
        } catch (e: CancellationException) {
            throw e
        } catch (e: RuntimeException) {
            // Réponse 2xx d'une autre forme que prévu.
            ApiResult.Failed(e.toString())
        }
    }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()

        /** Un plan peut prendre jusqu'au délai du planificateur (30 s) : lecture patiente. */
        val HTTP: OkHttpClient = OkHttpClient.Builder().readTimeout(60, TimeUnit.SECONDS).build()
    }
}
