/*
 * Three weather levels, serializable with kotlinx.serialization.
 */
package fr.jalbenor.core.planner

import kotlinx.serialization.Serializable

/**
 * Declaration order gives ordinals DRY 0, RAIN 1, STORM 2.
 */
@Serializable
enum class Severity { DRY, RAIN, STORM }
