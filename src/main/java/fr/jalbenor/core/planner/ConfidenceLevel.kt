package fr.jalbenor.core.planner

import kotlinx.serialization.Serializable

/**
 * Serialized by constant name, so renaming a level breaks previously encoded data.
 */
@Serializable
enum class ConfidenceLevel { HIGH, MEDIUM, LOW }
