package fr.jalbenor.core.shelter

import fr.jalbenor.core.geo.LatLon
import java.util.Locale
import kotlinx.serialization.Serializable

/**
 * Un abri : sa position, son type et un libellé facultatif.
 *
 * @property pos position GPS de l'abri (latitude/longitude).
 * @property name libellé ; `null` si non renseigné.
 */
@Serializable
data class Shelter(val pos: LatLon, val kind: ShelterKind, val name: String?) {
    fun toTsvLine(): String {
        // Tabs and line breaks in the name would shift TSV columns or split the row, so they
        // become spaces.
        val safeName = (name ?: "").replace(Regex("[\t\r\n]"), " ")
        // Locale.ROOT keeps the decimal point a dot whatever the device locale.
        return String.format(Locale.ROOT, "%.6f\t%.6f\t%s\t%s", pos.lat, pos.lon, kind.name, safeName)
    }
}
