package fr.jalbenor.app.ui.prepare

/** Phase de l'écran, dérivée de la réponse courante. */
enum class Phase {
    /** Aucun iti affiché. */
    EMPTY,
    /** Calcul en cours, aucun iti antérieur à préserver. */
    LOADING,
    /** Calcul en cours alors qu'une carte est déjà à l'écran. */
    UPDATING,
    /** Iti complet à l'écran. */
    READY,
    /** Échec d'un calcul. */
    ERROR,
}
