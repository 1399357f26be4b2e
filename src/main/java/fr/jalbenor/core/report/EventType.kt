/*
 * Lists the kinds of report events; kotlinx.serialization encodes each by its constant name.
 */
package fr.jalbenor.core.report

import kotlinx.serialization.Serializable

@Serializable
enum class EventType {
    RAIN_START,
    RAIN_END,
    RAIN_PEAK,
    STORM,
    NIGHT,
    LOW_SUN,
}
