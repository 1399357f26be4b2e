package fr.jalbenor.core.weather

import java.time.Instant

/** Série temporelle pour un point. axe = start + k * stepS (s). */
class PointSeries(
    val start: Instant,
    val stepS: Long,
    val rainMmH: FloatArray,
    val weatherCode: IntArray,
    /** Émission de la prévision, ou null. */
    val issuedAt: Instant? = null,
    /** Segments nowcast, du plus ancien au plus récent. */
    val nowcasts: List<NowcastSpan> = emptyList(),
) {
    /** Construit avec un unique nowcast. */
    constructor(
        start: Instant,
        stepS: Long,
        rainMmH: FloatArray,
        weatherCode: IntArray,
        issuedAt: Instant?,
        nowcastUntil: Instant?,
        nowcastIssuedAt: Instant?,
    ) : this(
        start, stepS, rainMmH, weatherCode, issuedAt,
        singleSpan(nowcastUntil, nowcastIssuedAt),
    )

    /** Fin de la dernière tranche nowcast, null sans nowcast. */
    val nowcastUntil: Instant? get() = nowcasts.lastOrNull()?.until
    /** Émission de la première tranche nowcast, null sans nowcast. */
    val nowcastIssuedAt: Instant? get() = nowcasts.firstOrNull()?.issuedAt
}
