package fr.jalbenor.app.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Button labels of the update offer and of its install step; "Annuler" and "Plus tard" each appear
 * in both.
 */
object UpdateLabels {
    /**
     * Each label is a RowScope lambda, so it can be passed directly as a button's content.
     */
    internal val updateLabel: @Composable RowScope.() -> Unit = {
        Text("Mettre à jour")
    }

    internal val laterLabel: @Composable RowScope.() -> Unit = {
        Text("Plus tard")
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Annuler")
    }

    internal val installLabel: @Composable RowScope.() -> Unit = {
        Text("Installer la mise à jour")
    }

    /**
     * Same text as cancelLabel, but a separate value: changing one leaves the other as it is.
     */
    internal val installCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Annuler")
    }

    internal val installLaterLabel: @Composable RowScope.() -> Unit = {
        Text("Plus tard")
    }
}
