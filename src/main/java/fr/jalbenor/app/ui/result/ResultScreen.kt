package fr.jalbenor.app.ui.result

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.jalbenor.app.ui.prepare.DetourCard
import fr.jalbenor.app.ui.prepare.Phase
import fr.jalbenor.app.ui.prepare.StartActions
import fr.jalbenor.app.ui.prepare.LoadingPill
import fr.jalbenor.app.ui.prepare.VerdictBanner
import fr.jalbenor.app.ui.prepare.agoText
import fr.jalbenor.app.ui.prepare.blockTapsWhile
import fr.jalbenor.app.ui.prepare.forecastAgeMin
import fr.jalbenor.app.ui.prepare.loading
import fr.jalbenor.app.ui.prepare.lossLine
import fr.jalbenor.app.ui.prepare.optimalMarkerPct
import fr.jalbenor.app.ui.prepare.optimalSummary
import fr.jalbenor.app.ui.prepare.selectedResponse
import fr.jalbenor.app.ui.prepare.sliderMaxPct
import fr.jalbenor.app.ui.prepare.planOfText
import fr.jalbenor.app.ui.prepare.PrepareViewModel
import fr.jalbenor.app.ui.theme.Moto
import fr.jalbenor.app.ui.theme.barlowCondensed
import fr.jalbenor.core.planner.ConfidenceLevel
import fr.jalbenor.core.report.ForecastInfo
import java.time.Instant
import java.time.ZoneId

/** La phrase de confiance en français clair : le niveau, la source, l'heure du run
 *  (heure de Paris) quand elle se lit, et l'âge des données quand il est connu. */
internal fun confidenceLine(confidence: ConfidenceLevel, forecast: ForecastInfo, ageMin: Int? = forecast.ageMin): String {
    val level = when (confidence) {
        ConfidenceLevel.HIGH -> "bonne"
        ConfidenceLevel.MEDIUM -> "moyenne"
        ConfidenceLevel.LOW -> "faible"
    }
    val run = forecast.run?.let { runAt ->
        runCatching { Instant.parse(runAt).atZone(ZoneId.of("Europe/Paris")).hour }.getOrNull()
    }
    // Example: MEDIUM, a run at 06:00Z in winter and ageMin 40 give "Confiance moyenne · <source>
    // de 7 h, " followed by agoText(40). Missing parts leave no trailing separator.
    return "Confiance $level · ${forecast.source}${run?.let { " de $it h" } ?: ""}${ageMin?.let { ", ${agoText(it)}" } ?: ""}"
}

/** Durée au format court : « 55 min » puis « 1 h 10 ». */
private fun hm(min: Int) = if (min < 60) "$min min" else "${min / 60} h ${"%02d".format(min % 60)}"

/**
 * Écran de résultat : trajet proposé, verdict, points de contrôle et événements,
 * puis le réglage du détour et le départ.
 */
@Composable
fun ResultScreen(
    vm: PrepareViewModel,
    onBack: () -> Unit,
    onStart: (simulate: Boolean) -> Unit,
) {
    val state by vm.state.collectAsStateWithLifecycle()
    val colors = Moto.colors
    // La réponse du réglage de détour choisi : disponibilité, trajet et rapport se lisent ici.
    val response = remember(state.plan, state.detourPct, state.detourUnit) { state.selectedResponse }

    Box(Modifier.fillMaxSize().background(colors.background).systemBarsPadding(), contentAlignment = Alignment.TopStart) {
      Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(Moto.dimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        TextButton(onBack, Modifier.heightIn(min = 52.dp)) { Text("Retour") }
        if (response == null) {
            Text("Pas de trajet calculé", color = colors.text, style = Moto.type.body)
        } else {
        // Résultat périmé, en mise à jour ou en erreur : le bloc passe en
        // demi-transparence ; les taps y sont bloqués pendant un chargement.
        val dimmed = state.stale || state.phase == Phase.UPDATING || state.phase == Phase.ERROR
        Column(
            Modifier.alpha(if (dimmed) 0.5f else 1f).blockTapsWhile(state.loading),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
        val report = response.report
        // En-tête : le trajet proposé et son surcoût.
        Column {
            Text("TRAJET PROPOSÉ", color = colors.textSecondary, style = Moto.type.secondary)
            Text("${state.from?.label ?: "Départ"} → ${state.to?.label ?: "Arrivée"}", color = colors.text, style = Moto.type.screenTitle)
            // The extra time is only known with a report; without one the "+N min" part is left
            // out of the line entirely. Zero or negative shows as "sans détour".
            val extra = report?.let { response.durationMin - it.directDurationMin }
            val detail = listOfNotNull(
                hm(response.durationMin),
                extra?.let { if (it > 0) "+$it min" else "sans détour" },
                "routes secondaires",
            ).joinToString(" · ")
            Text(detail, color = colors.textSecondary, style = Moto.type.body)
        }

        // Reached only when response is non-null, which here is taken to mean a plan exists.
        val plan = state.plan!!
        val now = vm.now()
        // Offline takes precedence over the error message, so an error arriving while offline
        // shows only the offline line.
        if (state.stale) {
            Text("Hors réseau : ${planOfText(plan.receivedAt, now)}", color = colors.textSecondary, style = Moto.type.secondary)
        } else if (state.phase == Phase.ERROR) {
            Text(
                "Pas à jour (${planOfText(plan.receivedAt, now)}) : ${state.message ?: ""}",
                color = colors.textSecondary, style = Moto.type.secondary,
            )
        }

        // Le bandeau de verdict, avec une note de fraîcheur quand le résultat est périmé.
        Column {
            VerdictBanner(
                report?.verdict, response.weatherAvailable,
                if (dimmed) "${if (state.stale) "Hors réseau" else "Pas à jour"} : ${planOfText(plan.receivedAt, now)}" else null,
            )
        }
        // Le niveau de confiance en français clair, avec la fraîcheur des données.
        if (report != null && response.weatherAvailable) {
            Text(
                confidenceLine(response.confidence, report.forecast, forecastAgeMin(report.forecast.ageMin, plan.receivedAt, now)),
                color = colors.textSecondary, style = Moto.type.secondary,
            )
        }

        // Le détail par point de contrôle : heure, pastille, lieu et conditions.
        if (report != null && report.checkpoints.isNotEmpty()) {
            Text("POINTS DE CONTRÔLE", color = colors.textSecondary, style = Moto.type.secondary)
            Column(
                Modifier.fillMaxWidth()
                    .background(colors.surface, RoundedCornerShape(16.dp))
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Checkpoints still show without weather; checkpointRows is given the availability
                // flag to mark them accordingly.
                for (row in checkpointRows(report.checkpoints, response.weatherAvailable)) CheckpointLine(row)
            }
        }

        // Les événements du trajet, en toutes lettres ; absents quand la météo manque.
        if (report != null && response.weatherAvailable && report.events.isNotEmpty()) {
            Text("SUR LA ROUTE", color = colors.textSecondary, style = Moto.type.secondary)
            Column(
                Modifier.fillMaxWidth()
                    .background(colors.surface, RoundedCornerShape(16.dp))
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) { report.events.forEach { Text(it.label, color = colors.text, style = Moto.type.body) } }
        }
        }   // fin: résultat périmé

        // The detour card and start actions sit outside the dimmed block so the user can still
        // adjust and start while a result is stale.
        DetourCard(
            value = state.detourPct,
            unit = state.detourUnit,
            maxPct = state.sliderMaxPct,
            optimalMarker = state.optimalMarkerPct,
            summary = state.optimalSummary,
            loss = state.lossLine,
            onFinished = vm::setDetour,
            onUnit = vm::setDetourUnit,
        )
        StartActions(state, response, onStart)
        }
    }
        // The pill overlays the top of the Box, outside the scrolled column, so it stays visible
        // while scrolling.
        LoadingPill(
            visible = state.loading,
            modifier = Modifier.align(Alignment.TopCenter).padding(top = 8.dp),
        )
    }
}

/** Une ligne par point de contrôle : l'heure, la pastille, le lieu et les conditions. */
@Composable
private fun CheckpointLine(row: CheckpointRow) {
    val colors = Moto.colors
    Row(
        Modifier.fillMaxWidth()
            .defaultMinSize(minHeight = 52.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // L'heure en grand, repère principal de la ligne.
        Text(row.time, Modifier.width(72.dp), color = colors.text, style = Moto.type.bigNumber.copy(fontFamily = barlowCondensed))
        KindDot(row.kind)
        Column(Modifier.padding(start = 12.dp)) {
            Text(row.place, color = colors.text, style = Moto.type.body)
            val tone = when (row.kind) {
                CheckpointKind.DRY -> colors.dryText
                CheckpointKind.RAIN -> colors.rainText
                CheckpointKind.STORM -> colors.stormText
                CheckpointKind.UNCERTAIN -> colors.textSecondary
            }
            Text(row.condition, color = tone, style = Moto.type.secondary)
        }
    }
}

/** Pastille de point de contrôle : un cercle à la couleur de la condition. */
@Composable
private fun KindDot(kind: CheckpointKind) {
    val colors = Moto.colors
    val fill = when (kind) {
        CheckpointKind.DRY -> colors.dry
        CheckpointKind.RAIN -> colors.rain
        CheckpointKind.STORM -> colors.storm
        CheckpointKind.UNCERTAIN -> colors.uncertain
    }
    Canvas(Modifier.size(18.dp)) {
        drawCircle(fill)
        // L'orage reçoit en plus un hachage diagonal, découpé au cercle.
        if (kind == CheckpointKind.STORM) {
            // The clip keeps the hatching inside the oval drawn by drawCircle; without it the
            // diagonals would paint the square corners of the canvas.
            clipPath(Path().apply { addOval(Rect(Offset.Zero, size)) }) {
                // Starting one canvas height to the left makes the first diagonal reach the
                // bottom-left corner. Each stroke spans a full height both ways, so on a square 18
                // dp dot the lines cover the whole circle with no bare corner.
                var x = -size.height
                while (x < size.width) {
                    drawLine(colors.stormHatch, Offset(x, size.height), Offset(x + size.height, 0f), strokeWidth = 3f)
                    // 6 px between 3 px strokes leaves equal gaps of line and fill. The step is in
                    // pixels, so the hatch gets denser on high-density screens.
                    x += 6f
                }
            }
        }
    }
}
