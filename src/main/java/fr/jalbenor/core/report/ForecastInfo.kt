/*
 * Serializable forecast details: run and ageMin may be null, while source and confidenceReason are
 * always required.
 */
package fr.jalbenor.core.report

import kotlinx.serialization.Serializable

@Serializable
data class ForecastInfo(val source: String, val run: String?, val ageMin: Int?, val confidenceReason: String)
