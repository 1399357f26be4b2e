package fr.jalbenor.app.update

import fr.jalbenor.app.BuildConfig
import fr.jalbenor.core.api.apiJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Lit la dernière version publiée (`latest.json` à [baseUrl]) et la compare à la version installée.
 * Une vérification automatique n'a lieu qu'une fois par [INTERVAL] ; pendant un trajet, aucune.
 */
class UpdateChecker(
    private val client: OkHttpClient,
    private val baseUrl: String,
    private val preferences: UpdatePreferences,
    private val now: () -> Long,
) {
    /**
     * A ride in progress skips every check, manual ones included. This test comes before the
     * interval test.
     */
    suspend fun check(versionCode: Int, rideActive: Boolean, automatic: Boolean): CheckResult {
        if (rideActive) return CheckResult.Skipped
        // Manual checks ignore the interval. If the clock has gone back, the gap is negative and
        // falls outside 0 until INTERVAL, so the check runs.
        if (automatic && now() - preferences.lastCheckAt in 0 until INTERVAL) return CheckResult.Skipped
        return withContext(Dispatchers.IO) {
            try {
                // The file name is appended directly, so [baseUrl] must end with a slash.
                val request = Request.Builder().url(baseUrl + "latest.json").get().build()
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@use CheckResult.Failed
                    val info = apiJson.decodeFromString<UpdateInfo>(response.body!!.string())
                    // The time is written only after a successful decode, so a failure does not
                    // start the 6 h wait. A successful manual check does restart it.
                    preferences.lastCheckAt = now()
                    if (info.versionCode > versionCode) CheckResult.Available(info) else CheckResult.UpToDate
                }
            } catch (e: Exception) {
                CheckResult.Failed
            }
        }
    }

    companion object {
        /** Écart minimal entre deux vérifications automatiques : 6 h. */
        const val INTERVAL = 6L * 60L * 60L * 1_000L

        fun production(preferences: UpdatePreferences) =
            UpdateChecker(OkHttpClient(), BuildConfig.UPDATE_URL, preferences, System::currentTimeMillis)
    }
}
