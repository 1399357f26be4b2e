package fr.jalbenor.app.update

import kotlinx.serialization.Serializable

/** Version publiée sur le serveur de mises à jour, telle que la décrit son `latest.json`. */
@Serializable
data class UpdateInfo(
    val versionCode: Int,
    val version: String,
    val notes: String,
    val fileName: String,
    val size: Long,
    val sha256: String,
)
