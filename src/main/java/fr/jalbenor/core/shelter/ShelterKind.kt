package fr.jalbenor.core.shelter

import kotlinx.serialization.Serializable

/** Types d'abri, chacun avec son rang. */
@Serializable
enum class ShelterKind(val rank: Int) {
    /** Station-service. */
    FUEL(0),

    /** Café. */
    CAFE(1),

    /** Restaurant. */
    RESTAURANT(1),

    /** Aire de repos. */
    REST_AREA(2),

    /** Village. */
    VILLAGE(3),
}
