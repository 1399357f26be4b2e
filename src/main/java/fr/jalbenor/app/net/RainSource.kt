package fr.jalbenor.app.net

import android.content.Context
import fr.jalbenor.app.settings.AccessConfig
import java.io.File
import okhttp3.Cache

/** Le radar de pluie du serveur. */
interface RainSource {
    suspend fun frames(): ApiResult<RainFrames>

    suspend fun image(frameId: String, box: RainBoxRequest, widthPx: Int): ApiResult<RainImage>
}

/** Les images du radar, de la plus ancienne à la plus lointaine, et la mention de leur source. */
data class RainFrames(val source: String, val frames: List<RainFrame>)

/** Le radar du serveur de [access], ses réponses gardées dans le cache HTTP de l'app. */
fun makeRainSource(context: Context, access: () -> AccessConfig?): RainSource =
    MotoApi(MotoApi.HTTP.newBuilder().cache(Cache(File(context.cacheDir, "pluie"), 10L shl 20)).build(), access)
