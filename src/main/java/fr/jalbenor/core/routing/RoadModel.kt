package fr.jalbenor.core.routing

/**
 * Mappe les préférences de routes vers les fragments `priority` du custom_model GH.
 */
object RoadModel {

    /**
     * Une liste de fragments `{"if": expr, "multiply_by": f}` à placer AVANT les clauses de zone
     * dans `priority`. Seuls les fragments des préférences actives sont émis.
     */
    fun priorityStatements(s: RoadSettings): List<Pair<String, Double>> {
        val hard = "road_class == MOTORWAY" to 0.0   // autoroutes : on évite (arête éliminée)
        val toll = "toll != NO" to 0.3          // péage : pénalisé
        // Values outside 0..1 are clamped, so the factor stays between 1.0 and 0.5.
        val curviness = s.curviness.coerceIn(0.0, 1.0)
        // For example, curviness 0.4 gives 1.0 - 0.2 = 0.8.
        val curv = "curvature > 0.9" to (1.0 - 0.5 * curviness) // curviness 1 : ×0.5 sur les segments droits
        return buildList {
            if (s.avoidMotorways) add(hard)
            if (s.avoidTolls) add(toll)
            // A curviness of 0 would only multiply by 1, so the clause is left out.
            if (curviness > 0.0) add(curv)
        }
    }

}
