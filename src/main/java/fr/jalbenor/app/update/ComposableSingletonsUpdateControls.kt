package fr.jalbenor.app.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared button labels held as single instances so they are not rebuilt on each recomposition;
 * "Annuler" and "Plus tard" each appear twice as separate entries.
 */
object ComposableSingletonsUpdateControls {
    internal val `lambda$-1522360651`: @Composable RowScope.() -> Unit = {
        Text("Mettre à jour")
    }

    internal val `lambda$935880506`: @Composable RowScope.() -> Unit = {
        Text("Plus tard")
    }

    internal val `lambda$-755934256`: @Composable RowScope.() -> Unit = {
        Text("Annuler")
    }

    internal val `lambda$1458449362`: @Composable RowScope.() -> Unit = {
        Text("Installer la mise à jour")
    }

    internal val `lambda$418157523`: @Composable RowScope.() -> Unit = {
        Text("Annuler")
    }

    internal val `lambda$-622134316`: @Composable RowScope.() -> Unit = {
        Text("Plus tard")
    }
}
