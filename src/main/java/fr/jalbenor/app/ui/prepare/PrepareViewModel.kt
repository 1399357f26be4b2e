package fr.jalbenor.app.ui.prepare

/** Vrai pendant un chargement ou une mise à jour. */
val PrepareState.loading get() = phase == Phase.LOADING || phase == Phase.UPDATING
