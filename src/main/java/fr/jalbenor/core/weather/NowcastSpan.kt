package fr.jalbenor.core.weather

import java.time.Instant

/**
 * Une tranche de nowcast : couverte jusqu'à [until], émise à [issuedAt], produite par [source].
 */
data class NowcastSpan(
    val until: Instant,
    val issuedAt: Instant,
    val source: String = AROME_PI_SOURCE,
)
