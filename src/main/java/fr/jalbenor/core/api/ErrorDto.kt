/*
 * Kotlinx-serializable data class holding a single error string.
 */
package fr.jalbenor.core.api

import kotlinx.serialization.Serializable

@Serializable
data class ErrorDto(val error: String)
