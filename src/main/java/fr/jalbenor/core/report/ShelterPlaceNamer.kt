package fr.jalbenor.core.report

import fr.jalbenor.core.geo.LatLon
import fr.jalbenor.core.shelter.Shelter
import fr.jalbenor.core.shelter.ShelterIndex
import fr.jalbenor.core.shelter.ShelterKind

/**
 * Nomme le point par le premier village nommé trouvé dans le rayon (ShelterIndex).
 * Village sans nom ignoré.
 */
class ShelterPlaceNamer(
    private val shelters: ShelterIndex,
    private val radiusM: Double = 6_000.0,
) : PlaceNamer {

    /**
     * Takes the first qualifying village in the order near() returns, so that order decides the
     * name; returns null when none lies within radiusM.
     */
    override fun nameAt(p: LatLon): String? =
        shelters.near(p, radiusM)
            .firstOrNull { it.kind == ShelterKind.VILLAGE && !it.name.isNullOrBlank() }
            ?.name
}
