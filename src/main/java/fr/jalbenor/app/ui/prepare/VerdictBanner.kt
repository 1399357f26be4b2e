package fr.jalbenor.app.ui.prepare

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.jalbenor.app.ui.theme.Moto
import fr.jalbenor.core.report.Verdict
import fr.jalbenor.core.report.VerdictLevel

/**
 * Bannière verdict de l'écran Préparer. La couleur de fond varie avec le
 * niveau ; le niveau GOOD affiche en plus une coche.
 *
 * Reçoit un [Verdict] / niveau [VerdictLevel] déjà produit. Un plan pas à
 * jour ou une météo indisponible forcent le niveau UNKNOWN.
 */
@Composable
fun VerdictBanner(
    verdict: Verdict?,
    weatherAvailable: Boolean,
    staleNote: String? = null
) {
    val colors = Moto.colors
    val level: VerdictLevel =
        if (staleNote != null || !weatherAvailable || verdict == null) {
            VerdictLevel.UNKNOWN
        } else {
            verdict.level
        }

    // UNKNOWN alone cannot tell stale from missing weather, so those flags are passed on. A null
    // verdict with fresh weather still gets the unavailable-weather title.
    val title: String = bannerTitle(level, weatherAvailable, staleNote != null)
    // This `when` covers every level with no else branch, so a new VerdictLevel will not compile
    // until it is given a colour.
    val bg: Color = when (level) {
        VerdictLevel.GOOD -> colors.dry
        VerdictLevel.CAUTION -> colors.accent
        VerdictLevel.AVOID -> colors.storm
        VerdictLevel.UNKNOWN -> colors.uncertain
    }

    val shape = RoundedCornerShape(22.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(bg, shape)
            .padding(18.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Coche affichée uniquement pour le niveau GOOD.
            if (level == VerdictLevel.GOOD) {
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .background(Color(0xFF12161B), RoundedCornerShape(50)),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "✓",
                        color = Color(0xFF4FE0B5),
                        fontSize = 30.sp
                    )
                }
            }
            // The start gap only appears when the check mark is shown; otherwise the title sits
            // flush left.
            Text(
                title,
                style = Moto.type.verdict,
                color = colors.onAccent,
                modifier = Modifier.padding(start = if (level == VerdictLevel.GOOD) 12.dp else 0.dp)
            )
        }
        val body: String = when {
            // The stale note must be tested first: stale data also sets UNKNOWN and would
            // otherwise get the generic text.
            staleNote != null -> staleNote
            level == VerdictLevel.UNKNOWN -> "Itinéraire direct, reste attentif au ciel"
            else -> verdict?.reason ?: ""
        }
        Text(body, style = Moto.type.body, color = colors.onAccent)
    }
}

/** Titre de la bannière selon le niveau et l'état des données. Pur, testable. */
fun bannerTitle(level: VerdictLevel, weatherAvailable: Boolean, stale: Boolean): String =
    when {
        // Order matters: a stale plan wins over missing weather, and both win over the level.
        stale -> "PLAN PAS À JOUR"
        !weatherAvailable -> "MÉTÉO INDISPONIBLE"
        level == VerdictLevel.GOOD -> "BON POUR ROULER"
        level == VerdictLevel.CAUTION -> "PRUDENCE"
        level == VerdictLevel.AVOID -> "DÉCONSEILLÉ"
        else -> "MÉTÉO INDISPONIBLE"
    }
