/*
 * Defines the four serializable levels that a Verdict carries in its level field.
 */
package fr.jalbenor.core.report

import kotlinx.serialization.Serializable

@Serializable
enum class VerdictLevel { GOOD, CAUTION, AVOID, UNKNOWN }
