package fr.jalbenor.core.weather

import fr.jalbenor.core.geo.BoundingBox
import fr.jalbenor.core.geo.LatLon
import java.time.Instant

/**
 * Default half slot is 15*60/2 = 450 s. With the defaults, nowcastUntil and nowcastIssuedAt come
 * from nowcasts. Overriding nowcasts alone is enough. An implementation that overrides those two
 * without nowcasts still feeds effectiveNowcasts.
 */
interface WeatherField {
    /** Demi-largeur (s) de tranche utilisée par défaut par [issuedAtFor]. */
    companion object { const val DEFAULT_HALF_SLOT_S: Long = 15 * 60 / 2 }

    /**
     * Fin de l'horizon nowcast : `until` du dernier span de [nowcasts], null sans nowcast.
     */
    val nowcastUntil: Instant? get() = nowcasts.lastOrNull()?.until
    /** Instant de calcul du premier span de [nowcasts], null sans nowcast. */
    val nowcastIssuedAt: Instant? get() = nowcasts.firstOrNull()?.issuedAt
    /** Runs nowcast contributifs ; vide par défaut. */
    val nowcasts: List<NowcastSpan> get() = emptyList()
    /** Instant de calcul du champ ; null par défaut. */
    val issuedAt: Instant? get() = null

    /** Emprise géographique du champ. */
    val bounds: BoundingBox

    /**
     * Instant de calcul du run qui couvre [t], avec la demi-largeur de tranche par défaut.
     */
    fun issuedAtFor(t: Instant): Instant? = issuedAtFor(t, DEFAULT_HALF_SLOT_S)

    /**
     * Échantillon météo au point [p] à l'instant [t], null sans donnée.
     */
    fun sample(
        p: LatLon,
        t: Instant,
    ): WeatherSample?
}
