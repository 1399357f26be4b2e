package fr.jalbenor.core.api

import kotlinx.serialization.json.Json

/** Le Json de l'API et des fichiers enregistrés par l'app ; les clés inconnues sont ignorées. */
val apiJson: Json = Json { ignoreUnknownKeys = true }
