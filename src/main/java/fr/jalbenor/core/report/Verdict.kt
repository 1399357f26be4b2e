package fr.jalbenor.core.report

import kotlinx.serialization.Serializable

/**
 * Serialized field names form the wire format, so renaming them breaks stored or sent verdicts.
 */
@Serializable
data class Verdict(
    val level: VerdictLevel,
    /** Short headline. */
    val reason: String,
    /** One human line telling the story behind the verdict. */
    val story: String,
)
